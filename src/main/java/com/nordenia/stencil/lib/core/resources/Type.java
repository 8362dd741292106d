/*
 * Resource kinds that tag resources and categories and select service queries.
 */
package com.nordenia.stencil.lib.core.resources;

public enum Type {

	DOCUMENT,
	VIDEO,
	DOCUMENT_AND_VIDEO,
	IMAGE,
	FAVORITES
	
}
