/*
 * Shows the payment cards of an order as swipeable pages in a ViewPager, one CardInfoOrderView per
 * card. The constructor seeds the card list from the order's payment, or with a single empty card,
 * and then attaches itself to the pager. Pages are built lazily in instantiateItem and kept in a
 * view cache whose indexes follow the card list, and remove() keeps the two lists aligned. Each
 * page calls back onCreditAmountCardChanged, which is forwarded to the registered listener.
 * getTotal, getCards and check aggregate over all cards or cached pages.
 */
package com.nordenia.networkbuilder.ui.cashcarry.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.cashcarry.order.CardInfoOrderView;
import com.nordenia.networkbuilder.ui.enroll.entity.State;

import java.util.ArrayList;
import java.util.List;

public class CardInfoViewAdapter extends PagerAdapter {

    private List<Card> cards;
    /**
     * Cache of page views, appended in the order pages are first requested, so views.get(i) is the
     * page for cards.get(i) when the pager asks for positions in ascending order.
     */
    private final List<CardInfoOrderView> views = new ArrayList<CardInfoOrderView>();
    private final List<TradeMark> tradeMarks;
    private FragmentTransaction mCurTransaction = null;
    private Fragment mCurrentPrimaryItem = null;
    private final List<State> states;
    public static int FLOW_ENROLL = 1;
    public static int FLOW_ORDER = 2;
    private final int mFlow;
    private Address address;
    private boolean isEditableFields;

    private ViewPager mViewPager;
    private OnCreditCardAmountListener listener;

    /**
     * These three amounts are only stored and returned here; getTotal sums card amounts instead of
     * reading them.
     */
    private double totalAmount;
    private double cashAmount;
    private double creditAmount;

    public CardInfoViewAdapter(final ViewPager pager, int flow, List<State> states, OrderPojo orderPojo, List<TradeMark> tradeMarks) {
        this.cards = new ArrayList<Card>();
        // A missing payment and an empty card list both start the pager with one blank card, so
        // there is always at least one page.
        if (orderPojo.submitOrder.Payment == null){
            this.cards.add(Card.createEmpty());
        } else if (orderPojo.submitOrder.Payment.Cards.size() == 0) {
            this.cards.add(Card.createEmpty());
        } else {
            this.cards.addAll(orderPojo.submitOrder.Payment.Cards);
        }
        this.mViewPager = pager;
        this.mFlow = flow;
        this.states = states;
        this.tradeMarks = tradeMarks;
        this.address = orderPojo.submitOrder.Consumer.BillAddress;
        this.isEditableFields = orderPojo.editableOrder;
        // Binding must come last, because the pager calls getCount and instantiateItem as soon as
        // the adapter is set.
        this.mViewPager.setAdapter(this);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for an object not in the cache makes the pager discard that page
        // on notifyDataSetChanged.
        int index = views.indexOf (object);
        if (index == -1)
            index = POSITION_NONE;
        return index;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page object returned by instantiateItem is the view itself.
        return view == ((View) o);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        CardInfoOrderView v = null;
        // A page is created only the first time its position is requested; after that the cached
        // view, with whatever the user typed, is reused.
        if (views.size() <= position){
            v = new CardInfoOrderView(collection.getContext(), cards.get(position), states, tradeMarks, address, isEditableFields);
            views.add(v);
        } else {
            v = views.get(position);
        }

        v.setItemsAdapter(this);
        ((ViewPager) collection).addView(v);

        return v;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The view is only detached from the pager and stays cached, so swiping back shows the
        // same page.
        collection.removeView((View) view);
    }

    public void remove(Card mCard) {
        int index = cards.indexOf(mCard);
        cards.remove(mCard);
        // Clearing and re-setting the adapter forces the pager to drop every attached page before
        // the cache shrinks, so no stale page keeps a removed card.
        mViewPager.setAdapter(null);
        views.remove(index);
        mViewPager.setAdapter(this);
        notifyDataSetChanged();
        // Example: with three cards, removing the second (index 1) leaves two and selects index 0.
        mViewPager.setCurrentItem(index - 1);

        if (listener != null)
            listener.onCreditAmountCardChanged();

        // The last remaining page gets its new-card button shown again.
        CardInfoOrderView v = views.get(views.size() - 1);
        v.newCardBtn.setVisibility(View.VISIBLE);
    }

    public void addCard() {
        // The matching view is not created here; instantiateItem builds it when the pager reaches
        // the new position, e.g. index 2 after two cards.
        cards.add(Card.createEmpty());
        notifyDataSetChanged();
        mViewPager.setCurrentItem(cards.size() -1 );
    }

    public double getTotal() {
        double total = 0;
        for (int i = 0; i < cards.size(); i++) {
            total += cards.get(i).Amount;
        }
        return total;
    }

    public List<Card> getCards() {
        List<Card> newCards = new ArrayList<Card>();
        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);
            // Zero-amount cards are dropped, so amounts 50, 0 and 20 give two cards.
            if (card.Amount != 0)
                newCards.add(card);
        }
        return newCards;
    }

    public void setCards(List<Card> cards) {
        this.cards = cards;
    }

    public void setListener(OnCreditCardAmountListener listener) {
        this.listener = listener;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public double getCashAmount() {
        return cashAmount;
    }

    public void setCashAmount(double cashAmount) {
        this.cashAmount = cashAmount;
    }

    public double getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(double creditAmount) {
        this.creditAmount = creditAmount;
    }

    public void onCreditAmountCardChanged() {
        if (listener != null)
            listener.onCreditAmountCardChanged();
    }

    public boolean check(boolean showError) {
        // With a zero total no card is being charged, so page validation is skipped; otherwise the
        // first page failing its check ends the loop with false.
        if (getTotal() != 0) {
            for (CardInfoOrderView cfv: views) {
                if (!cfv.check(showError)) return false;
            }
        } else {
            return true;
        }
        return true;
    }

    public interface OnCreditCardAmountListener {
        void onCreditAmountCardChanged();
    }
}
