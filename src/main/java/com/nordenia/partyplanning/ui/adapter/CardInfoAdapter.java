/*
 * Keeps the cards in a list and builds a CardOrderInfoFragment page for each in getItem, recording
 * the built pages by position so the listener, validation and error clearing can reach them. Every
 * change to the card list calls notifyDataSetChanged. Because getItemPosition always answers
 * POSITION_NONE, the pager then rebuilds its pages from the current list. The constructor attaches
 * the adapter to the pager and starts with one empty card, and setCards puts an empty card back
 * when given none.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.partyplanning.ui.CardOrderInfoFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of party-closing card pages, one CardOrderInfoFragment per card. The pages edit the Card
 * objects held here, so the adapter always has the entered data.
 */
public class CardInfoAdapter extends FragmentStatePagerAdapter {
    public static final int FLOW_ENROLL = 1;
    public static final int FLOW_ORDER = 2;

    private final ViewPager mViewPager;
    private final int mFlow;
    private List<Card> cards = new ArrayList<Card>();
    /**
     * Slot i is the page last built for card i, or null; slots fill as the pager asks for pages.
     */
    private final List<CardOrderInfoFragment> pages = new ArrayList<CardOrderInfoFragment>();
    private CardOrderInfoFragment.OnCreditCardAmountListener listener;
    /**
     * Read when a page is built, so a change reaches only pages built afterwards.
     */
    private boolean editable = true;
    /**
     * The amount that getCards gives a lone card with no amount.
     */
    private double totalAmount;
    private double cashAmount;
    private double creditAmount;

    public CardInfoAdapter(FragmentManager fm, ViewPager pager, int flow) {
        super(fm);
        mFlow = flow;
        cards.add(Card.createEmpty());
        mViewPager = pager;
        mViewPager.setAdapter(this);
    }

    @Override
    public Fragment getItem(int position) {
        // Each new page gets the current editable flag and listener, and it replaces whatever was
        // recorded at that position.
        CardOrderInfoFragment page = CardOrderInfoFragment.newInstance(this, cards.get(position), editable);
        page.setListener(listener);
        // Pads with nulls so set() can reach the position. For example, position 2 with only 1
        // slot recorded adds two nulls.
        while (pages.size() <= position) {
            pages.add(null);
        }
        pages.set(position, page);
        return page;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager drop and recreate its pages on notifyDataSetChanged, which keeps them in
        // line with cards after an add or remove.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    public void addCard() {
        cards.add(Card.createEmpty());
        notifyDataSetChanged();
        // Moves to the new last page.
        mViewPager.setCurrentItem(cards.size() - 1);
    }

    public void remove(Card card) {
        // Found by indexOf, that is by equals; an unknown card is ignored.
        int index = cards.indexOf(card);
        if (index == -1) {
            return;
        }
        cards.remove(index);
        // pages may be shorter than cards when later pages were never built.
        if (index < pages.size()) {
            pages.remove(index);
        }
        notifyDataSetChanged();
        // Shows the previous page, or the first page when the first card was removed.
        mViewPager.setCurrentItem(Math.max(index - 1, 0));
        if (listener != null) {
            listener.onCreditAmountCard("");
        }
    }

    /** Cards with an amount; a single card with none pays the whole total. */
    public List<Card> getCards() {
        // For example, one card with amount 0 and totalAmount 80: the stored Card itself is set to
        // 80 and returned.
        if (cards.size() == 1 && cards.get(0).Amount == 0) {
            cards.get(0).Amount = totalAmount;
        }
        List<Card> paying = new ArrayList<Card>();
        for (Card card : cards) {
            // Cards left at 0 are dropped from the result but stay in the pager.
            if (card.Amount != 0) {
                paying.add(card);
            }
        }
        return paying;
    }

    public void setCards(List<Card> cards) {
        // The list is copied, so later changes to the caller's list do not reach the pager.
        this.cards = new ArrayList<Card>(cards);
        if (this.cards.isEmpty()) {
            this.cards.add(Card.createEmpty());
        }
        // The old pages belong to the old cards, so they are forgotten and the pager rebuilds
        // them.
        pages.clear();
        notifyDataSetChanged();
    }

    public double getTotal() {
        // Sums every card, including those at 0, without filling in the total the way getCards
        // does.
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

    public double getCashAmount() {
        return cashAmount;
    }

    public double getCreditAmount() {
        return creditAmount;
    }

    public void setListener(CardOrderInfoFragment.OnCreditCardAmountListener listener) {
        this.listener = listener;
        // Pages already built get the new listener here; later pages get it in getItem.
        for (CardOrderInfoFragment page : pages) {
            if (page != null) {
                page.setListener(listener);
            }
        }
    }

    /** Every page checks its fields; the first page that fails stops the check. */
    public boolean getValidateData() {
        for (CardOrderInfoFragment page : pages) {
            // Pages not yet built or with no view are skipped, so they count as valid.
            if (page != null && page.getView() != null && !page.check(true, true)) {
                return false;
            }
        }
        return true;
    }

    /** Nothing to charge: the pages are shown read-only. */
    public void disableCards() {
        // Clearing the pages and notifying rebuilds the visible pages, so they come back
        // read-only.
        editable = false;
        pages.clear();
        notifyDataSetChanged();
    }

    public void clearError() {
        for (CardOrderInfoFragment page : pages) {
            if (page != null && page.getView() != null) {
                page.clearError();
            }
        }
    }
}
