/*
 * Keeps a list of cards and a parallel list of the page fragments made for them, padded with nulls
 * where no page exists yet. Adding or removing a card changes the card list, refreshes the pager
 * and moves to a neighbouring page. The pages are used to pass on a listener, validate, clear
 * errors or fill the page on screen. getCards and getTotal read the card amounts the pages have
 * written.
 */
package com.nordenia.partyplanning.core.checkout.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.partyplanning.core.checkout.CheckOutCardOrderInfoFragment;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of checkout card pages, one CheckOutCardOrderInfoFragment per card. The pages write into
 * the Card objects held here. The cards start from the order's stored payment cards, or one empty
 * card.
 */
public class CheckOutCardInfoAdapter extends FragmentStatePagerAdapter {
    private final ViewPager mViewPager;
    private final int mFlow;
    private final String jsonData;
    private List<Card> cards = new ArrayList<Card>();
    private final List<CheckOutCardOrderInfoFragment> pages = new ArrayList<CheckOutCardOrderInfoFragment>();
    private CheckOutCardOrderInfoFragment.OnCreditCardAmountListener listener;
    private double totalAmount;

    public CheckOutCardInfoAdapter(FragmentManager fm, ViewPager pager, int flow, String jsonData) {
        super(fm);
        mFlow = flow;
        this.jsonData = jsonData;
        CheckOutPojo data = new Gson().fromJson(jsonData, CheckOutPojo.class);
        // Cards come from the payment already stored in the JSON, if every level down to it is
        // present.
        if (data != null && data.submitOrder != null && data.submitOrder.Payment != null
                && data.submitOrder.Payment.Cards != null) {
            cards.addAll(data.submitOrder.Payment.Cards);
        }
        if (cards.isEmpty()) {
            cards.add(Card.createEmpty());
        }
        mViewPager = pager;
        // Attached last, once the card list holds at least one card.
        mViewPager.setAdapter(this);
    }

    @Override
    public Fragment getItem(int position) {
        CheckOutCardOrderInfoFragment page = CheckOutCardOrderInfoFragment.newInstance(this, cards.get(position), jsonData);
        page.setListener(listener);
        // Pads with nulls so set works at any position; e.g. with pages of size 1 and position 3,
        // three nulls are added, then slot 3 gets the page.
        while (pages.size() <= position) {
            pages.add(null);
        }
        pages.set(position, page);
        return page;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on each notifyDataSetChanged, so the
        // pages follow the current card list after an add or a removal.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    public void addCard() {
        cards.add(Card.createEmpty());
        notifyDataSetChanged();
        mViewPager.setCurrentItem(cards.size() - 1);
    }

    public void remove(Card card) {
        int index = cards.indexOf(card);
        if (index == -1) {
            return;
        }
        cards.remove(index);
        // Removing the same index keeps pages aligned with cards.
        if (index < pages.size()) {
            pages.remove(index);
        }
        notifyDataSetChanged();
        // Moves to the card before the removed one, or to the first; e.g. removing index 0 stays
        // on 0.
        mViewPager.setCurrentItem(Math.max(index - 1, 0));
        if (listener != null) {
            listener.onCreditAmountCard("");
        }
    }

    /** Cards with an amount; a single card with none pays the whole total. */
    public List<Card> getCards() {
        // Writes the total into the lone card itself; e.g. one card at 0 with a total of 45.50
        // becomes 45.50. With two cards at 20 and 0, only the first is returned.
        if (cards.size() == 1 && cards.get(0).Amount == 0) {
            cards.get(0).Amount = totalAmount;
        }
        List<Card> paying = new ArrayList<Card>();
        for (Card card : cards) {
            if (card.Amount != 0) {
                paying.add(card);
            }
        }
        return paying;
    }

    public void setCards(List<Card> cards) {
        // Copies the given list, so later changes to it do not reach the pager; an empty list
        // still leaves one empty card.
        this.cards = new ArrayList<Card>(cards);
        if (this.cards.isEmpty()) {
            this.cards.add(Card.createEmpty());
        }
        // Old pages belong to the old cards, so they are dropped before the pager rebuilds them.
        pages.clear();
        notifyDataSetChanged();
    }

    public double getTotal() {
        double total = 0;
        for (Card card : cards) {
            total += card.Amount;
        }
        return total;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setListener(CheckOutCardOrderInfoFragment.OnCreditCardAmountListener listener) {
        this.listener = listener;
        // Pages already created get the listener too; later ones get it in getItem.
        for (CheckOutCardOrderInfoFragment page : pages) {
            if (page != null) {
                page.setListener(listener);
            }
        }
    }

    /** Every page checks its fields; the first page that fails stops the check. */
    public boolean getValidateData() {
        for (CheckOutCardOrderInfoFragment page : pages) {
            if (page != null && page.getView() != null && !page.check(true, true)) {
                return false;
            }
        }
        return true;
    }

    /** Puts a scanned card into the page on screen. */
    public void setCardCurrentItem(Card card) {
        int position = mViewPager.getCurrentItem();
        if (position < pages.size() && pages.get(position) != null) {
            pages.get(position).fillCard(card);
        }
    }

    public void clearCardCurrentItem() {
        int position = mViewPager.getCurrentItem();
        if (position < pages.size() && pages.get(position) != null) {
            pages.get(position).clearCard();
        }
    }

    public void clearError() {
        for (CheckOutCardOrderInfoFragment page : pages) {
            if (page != null && page.getView() != null) {
                page.clearError();
            }
        }
    }
}
