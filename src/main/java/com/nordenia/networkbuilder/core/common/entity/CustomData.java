/*
 * Empty entity class; it declares no fields or methods at all.
 */
package com.nordenia.networkbuilder.core.common.entity;

public class CustomData {
}
