package com.dalvato.phonebook.ui;

import android.widget.SectionIndexer;

/**
 * Variant newInstance picks on Android 1.5, using the platform SectionIndexer interface.
 */
public class ContactListAdapter3 extends ContactListAdapter implements SectionIndexer {
}
