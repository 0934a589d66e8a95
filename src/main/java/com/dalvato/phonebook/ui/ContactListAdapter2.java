package com.dalvato.phonebook.ui;

/**
 * Variant newInstance picks on releases other than 1.5, using the bundled indexer interface.
 */
public class ContactListAdapter2 extends ContactListAdapter implements FastScrollView.SectionIndexer {
}
