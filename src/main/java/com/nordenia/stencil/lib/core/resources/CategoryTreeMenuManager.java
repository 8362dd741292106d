package com.nordenia.stencil.lib.core.resources;

import android.app.Activity;

import com.google.common.collect.Lists;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.CategoryNode;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.resource.ListAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CategoryTreeMenuManager {

	// index of the row to highlight
	private static int idxToPaint = -1;

	// My data container
	private Hashtable<String, String> namesMatrix = new Hashtable<String, String>();
	private Hashtable<String, ArrayList<String>> itemsMatrix = new Hashtable<String, ArrayList<String>>();
	private List<Category> fullyQualifiedCategories = new ArrayList<Category>();

	// Rows shown by the adapter
	private List<CategoryNode> catTreeArray = new ArrayList<CategoryNode>();

	// Adapter
	private ListAdapter catTreeAdapter;

	public CategoryTreeMenuManager(Activity activity,
			ResourcesService resourceService, Type type) {
		this.catTreeAdapter = new ListAdapter(activity,
				R.id.row_cell_text_multilevel, resourceService, catTreeArray,
				type);
		((MainActivity) activity).setCategoriesAdapter(this.catTreeAdapter);
	}

	public static void setIdxToPaint(int idxActual) {
		idxToPaint = idxActual;
	}

	// return a complete Category Node
	private CategoryNode getEntity(int level, int haschild, String name,
			String id, boolean paint) {

		// create a new entity
		CategoryNode entity = new CategoryNode();

		// set parameters
		entity.id = id;
		entity.name = name;

		// set values by default
		entity.isOpened = false;
		entity.level = level;
		entity.hasChild = haschild;
		entity.paint = paint;

		return entity;
	}

	/**
	 * 
	 * Add elements to the categories tree object. Adds complete elements level
	 * by level.
	 * 
	 * @param nodo
	 *            to be expanded in 1 level.
	 * @param selected
	 *            not used.
	 * 
	 */
	public void expand(String nodo, String selected) {

		// Get children
		List<String> listaHijos = itemsMatrix.get(nodo);

        // declare a variable for iteration addition
        int idx = 0;

		if (listaHijos != null) {
            // check the type of expansion
			if ( nodo.indexOf(".") == -1 ){

				// clear data
				catTreeArray.clear();

				for (String categoria : listaHijos) {

					categoria = nodo + "." + categoria;

					// hheck if the iteration element has children
					ArrayList<String> hijo = itemsMatrix.get(categoria);
					int hasChildren = (hijo != null && hijo.size() > 0) ? 1 : 0;
					boolean paint = idx == idxToPaint ? true : false;

					String name = namesMatrix.get(categoria);
					name = name == null ? categoria : name;

					catTreeArray.add(getEntity(0, hasChildren, name, categoria,
							paint));
                    idx++;
				}
			}else{

				// set the paint flag for all elements
				for(int idxCategories = 0; idxCategories < catTreeArray.size(); idxCategories++){

					// get element in the iteration
					CategoryNode entity = catTreeArray.get(idxCategories);

					// set paint
					catTreeArray.get(idxCategories).paint = idxCategories == idxToPaint ? true : false;

					// check if the selected Node is present
					if (entity.toString().equals(nodo) || entity.id.equals(nodo)) {

						// set the element father tree as opened
						setOpened(idxCategories, true);

						// add children right after the element
						int idxNewPosition = idxCategories + 1;

						for (int idxLevel = 0; idxLevel < listaHijos.size(); idxLevel++) {

							String categoria = listaHijos.get(idxLevel);

							categoria = nodo + "." + categoria;

							// check if the children has other children
							ArrayList<String> hijo = itemsMatrix.get(categoria);
							int i = (hijo != null && hijo.size() > 0) ? 1 : 0;
							boolean paint = false;

							String name = namesMatrix.get(categoria);
							name = name == null ? categoria : name;

							catTreeArray.add(idxNewPosition,	getEntity(entity.level + 1, i, name, categoria, paint));

							idxNewPosition++;

						}// For who iterate in the children
					}// if exist in the selected node tree array
				}// For who iterate in the categories tree array
			}
			catTreeAdapter.swap(Lists.newArrayList(catTreeArray));
		} else {

			catTreeArray.clear();

			Set<String> keys = namesMatrix.keySet();

			for (Iterator<String> i = keys.iterator(); i.hasNext();) {

				String categoria = i.next();
				String name = namesMatrix.get(categoria);
				name = name == null ? categoria : name;

				catTreeArray.add(getEntity(0, 0, name, categoria, false));
				catTreeAdapter.swap(Lists.newArrayList(catTreeArray));
			}
		}
	}

	/**
	 * Be responsible to do a recursive collapse for this category node. Example
	 * 1. Lombardia 2. Lombardia.Milano 3. Lombardia.Milano.gallarate
	 * Lombardia.Linate 4. Lombardia.Lecco 5. Lombardia.Lecco.Lecco
	 * 
	 * 
	 * @param nodo
	 *            Part of category tree path
	 * @param delete
	 *            if enable this flag is going to remove from the category tree
	 *            list all children starting from this father tree.
	 * 
	 * */
	public void collapse(String nodo, boolean delete) {

		List<String> listaHijos = itemsMatrix.get(nodo);
		if (listaHijos != null) {
			for (String key : listaHijos) {
				String category = nodo + "." + key;
				collapse(category, true);
			}
		}

		if (nodo != null) {

			for (int idx = catTreeArray.size() -1; idx >= 0; idx--) {

				// get a copy of the element
				CategoryNode entity = catTreeArray.get(idx);

				// remove the element if it matches
				if (entity.id.endsWith(nodo) && delete) {
					catTreeArray.remove(idx);
				}
			}
		}

		catTreeAdapter.swap(Lists.newArrayList(catTreeArray));
	}

	public void setFullQualifiedCategories(List<Category> data) {
		this.fullyQualifiedCategories = data;
		namesMatrix.clear();
		itemsMatrix.clear();
		prepare();
	}

	private void prepare() {
		for (Category treeItem : this.fullyQualifiedCategories) {

			String familia = treeItem.getHierarchy();
			String name = treeItem.getName();

			// Put category name in my hashtable
			namesMatrix.put(familia, name);

			// Split category tree
			String arrayCats[] = familia.split("\\.");

			// structure the parents
			String padres = "";

			for (int i = 0; i < arrayCats.length; i++) {

				// adds the new element
				padres += arrayCats[i];

				// get children element
				String hijo = getHijo(familia, padres);
				ArrayList<String> listaActual = itemsMatrix.get(padres);

				if (!hijo.equals("")) {

					if (listaActual != null) {
						if (!listaActual.contains(hijo)) {
							listaActual.add(hijo);
							itemsMatrix.put(padres, listaActual);
						}
					} else {
						ArrayList<String> nuevalista = new ArrayList<String>();
						nuevalista.add(hijo);
						itemsMatrix.put(padres, nuevalista);
					}
				}

				// adds separator between tree item
				if ((i + 1) <= arrayCats.length)
					padres += ".";
			}
		}
	}

	private String getHijo(String familia, String padres) {

		String hijo = familia.startsWith(padres) ? familia.substring(padres.length()) : familia;

		if (!hijo.equals(familia)) {

			if (hijo.length() > 0) {
				hijo = hijo.substring(1);
			}

			int idxPunto = hijo.indexOf(".");

			if (idxPunto > 0) {
				hijo = hijo.substring(0, idxPunto);
			}

		} else {
			hijo = "";
		}

		return hijo;
	}

	public void setOpened(int idx, boolean opened) {
		CategoryNode cat = catTreeArray.get(idx);
		cat.isOpened = opened;
	}

	public void setCategoryClickListener(ListAdapter.OnCategoryClickListener catClickListener) {
		this.catTreeAdapter.setOnCategoryClickListener(catClickListener);
	}

	public void resetAdapter() {
		catTreeAdapter.swap(null);
	}

	public String getCategoryName(int position) {
		return catTreeArray.get(position).name;
	}

	public String getCategoryCode(int position) {
		return catTreeArray.get(position).id;
	}

	public List<String> getExpandedIds(){
		List<String> openedList = new ArrayList<String>();

		for( CategoryNode categoryNode : catTreeArray ){
			if( categoryNode.isOpened ){
				openedList.add(categoryNode.id);
			}
		}

		return openedList;
	}

}
