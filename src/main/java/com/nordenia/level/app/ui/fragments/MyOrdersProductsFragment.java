/*
 * Subclass of ProductsFragment that adds no members, so it behaves as its parent.
 */
package com.nordenia.level.app.ui.fragments;

import com.nordenia.networkbuilder.ui.myorder.ProductsFragment;

public class MyOrdersProductsFragment extends ProductsFragment
{
}
