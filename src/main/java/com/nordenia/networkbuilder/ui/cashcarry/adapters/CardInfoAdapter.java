/*
 * Starts with one empty card and attaches itself to the pager in its constructor. addCard and
 * remove change the card list, refresh the pager and move it to the new or the previous page.
 * Because getItemPosition answers POSITION_NONE, the pager rebuilds every page after each change.
 * getCards and getTotal then read the amounts the pages wrote into the shared Card objects.
 */
package com.nordenia.networkbuilder.ui.cashcarry.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.ui.cashcarry.CardInfoFragment;
import com.nordenia.networkbuilder.ui.cashcarry.order.CardOrderInfoFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of card pages, one per card: CardInfoFragment in the enrollment flow, CardOrderInfoFragment
 * in the order flow. The pages edit the Card objects held here.
 */
public class CardInfoAdapter extends FragmentStatePagerAdapter {
	public static final int FLOW_ENROLL = 1;
	/**
	 * getItem treats any flow other than FLOW_ENROLL as the order flow.
	 */
	public static final int FLOW_ORDER = 2;

	private final ViewPager mViewPager;
	private final int mFlow;
	private final List<Card> cards = new ArrayList<Card>();
	private CardOrderInfoFragment.OnCreditCardAmountListener listener;
	/**
	 * The order total; getCards gives it to a lone card that has no amount.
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
		if (mFlow == FLOW_ENROLL) {
			return CardInfoFragment.newInstance(this, cards.get(position));
		}
		// Order pages get the listener current at creation time, so setListener should come before
		// the pages are built.
		CardOrderInfoFragment page = CardOrderInfoFragment.newInstance(this, cards.get(position));
		page.setListener(listener);
		return page;
	}

	@Override
	public int getItemPosition(Object object) {
		// Marks every page stale, so after addCard or remove the pager recreates the pages instead
		// of keeping ones bound to other cards.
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
		// An unknown card is ignored, leaving the pager as it was.
		int index = cards.indexOf(card);
		if (index == -1) {
			return;
		}
		cards.remove(index);
		notifyDataSetChanged();
		// Shows the page before the removed one; for example, removing index 2 shows page 1, and
		// removing index 0 stays on page 0.
		mViewPager.setCurrentItem(Math.max(index - 1, 0));
	}

	/** The cards with an amount; a single card with none pays the whole total. */
	public List<Card> getCards() {
		// For example, a single card at 0 with a total of 50.00 becomes a 50.00 card. This writes
		// into the Card itself, so getTotal then reports 50.00 too.
		if (cards.size() == 1 && cards.get(0).Amount == 0) {
			cards.get(0).Amount = totalAmount;
		}
		// Zero-amount cards are left out; with two cards at 30 and 0, only the 30 card is
		// returned.
		List<Card> paying = new ArrayList<Card>();
		for (Card card : cards) {
			if (card.Amount != 0) {
				paying.add(card);
			}
		}
		return paying;
	}

	public double getTotal() {
		// Sums every card, zero ones included, with no comparison against totalAmount.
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
	}
}
