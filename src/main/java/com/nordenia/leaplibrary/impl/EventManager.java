package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.Module;

import java.util.List;

/** Hands an event to every registered module, in registration order. */
public class EventManager {
	private final List<Module> modules;

	public EventManager(List<Module> modules) {
		this.modules = modules;
	}

	public void executeEvent(String eventId, Object eventParam) {
		for (int i = 0; i < modules.size(); i++)
			modules.get(i).handleEvent(eventId, eventParam);
	}
}
