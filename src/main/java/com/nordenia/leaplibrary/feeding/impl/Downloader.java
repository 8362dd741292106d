package com.nordenia.leaplibrary.feeding.impl;

/** A download identified by a token, as reported by the older (deprecated) listener callbacks. */
public class Downloader {
}
