/*
 * Empty entity class that declares no fields or methods of its own.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

public class SocialNetworks {
}
