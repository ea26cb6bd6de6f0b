/*
 * Groups contact names by phone number. A number saved under several names keeps all of them, in
 * the order they were added. DialerService fills it from the phone's contacts, and readers look
 * names up by number.
 */
package com.elvalio.itelmobiledialer.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone's contacts by number: each number with the names it stands under.
 */
public final class ContactBook
{
    private final Map<String, List<String>> names = new HashMap<String, List<String>>();

    final void add(String number, String name)
    {
        if (!this.names.containsKey(number))
            this.names.put(number, new ArrayList<String>());
        // The same name added twice for one number is stored twice.
        this.names.get(number).add(name);
    }

    public final Set<String> getKeys()
    {
        // The HashMap's live key view, not a copy.
        return this.names.keySet();
    }

    public final List<String> getValues(String paramString)
    {
        // Returns null for a number that was never added.
        return this.names.get(paramString);
    }
}
