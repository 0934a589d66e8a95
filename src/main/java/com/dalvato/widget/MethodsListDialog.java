package com.dalvato.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.phonebook.R;
import com.dalvato.tools.TMethodsField;

/**
 * 
 * MethodsListDialog presents the phone numbers / email list
 * 
 */
public class MethodsListDialog extends Dialog implements
		AdapterView.OnItemClickListener {

	private CharSequence _title;
	/**
	 * Stays -1 until a row is clicked, and is reset to -1 whenever the array is replaced.
	 */
	private int _selectedPos;
	private TMethodsField[] _phoneNumbers;
	private PhoneNumberAdapter _adapter;
	private Context _context;

	/**
	 * Ctr
	 * 
	 * @param a_Context
	 * @param a_Title
	 * @param a_PhoneNumbers
	 */
	public MethodsListDialog(Context a_Context, CharSequence a_Title,
			TMethodsField[] a_PhoneNumbers) {
		super(a_Context);

		// Kept for onCreate, which builds the adapter when the dialog is first shown.
		_context = a_Context;
		_title = a_Title;
		_phoneNumbers = a_PhoneNumbers;
		_selectedPos = -1;
	}

	/**
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle a_SavedInstanceState) {
		super.onCreate(a_SavedInstanceState);

		// Inflate message dialog
		setContentView(R.layout.methods_list_dlg);

		// Set title
		if (_title != null) {
			// Looked up only when a title was given. A null title leaves the view as the layout
			// defines it.
			TextView title = (TextView) findViewById(android.R.id.title);
			title.setText(_title);
			title.setTextSize(22);
			// -1 as an ARGB int is 0xFFFFFFFF, which is opaque white.
			title.setTextColor(-1);
		}

		// Set adapter
		_adapter = new PhoneNumberAdapter(_context, _phoneNumbers);
		// The layout must contain a ListView with the id android.R.id.list.
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(_adapter);
		list.setOnItemClickListener(this);
	}

	/**
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> a_Parent, View a_View,
			int a_Position, long a_Id) {
		// Select the phone number at given position
		_selectedPos = a_Position;

		// Dismiss the dialog
		dismiss();
	}

	/**
	 * Set the phone numbers to be displayed
	 * 
	 * @param a_PhoneNumbers
	 *            The phone numbers to be displyed
	 */
	public void setPhoneNumbers(TMethodsField[] a_PhoneNumbers) {
		// Call only after onCreate, because _adapter is created there.
		_phoneNumbers = a_PhoneNumbers;
		_selectedPos = -1;

		// Update the adapter content
		_adapter.setPhoneNumbers(a_PhoneNumbers);
	}

	/**
	 * Get selected phoned number
	 * 
	 * @return The selected phone number or tnull if not yet selected
	 */
	public TMethodsField getSelectedPhoneNumber() {
		// Is a phone number selected
		if (_selectedPos >= 0 && _phoneNumbers != null) {
			// The position came from a click on the current array. The reset in setPhoneNumbers
			// keeps it from indexing a replaced, shorter array.
			return _phoneNumbers[_selectedPos];
		}

		return null;
	}

	/**
	 * 
	 * PhoneNumberAdapter
	 * 
	 * 
	 */
	public static class PhoneNumberAdapter extends BaseAdapter {

		private TMethodsField[] _phoneNumbers;
		private LayoutInflater _inflater;

		/**
		 * Ctr
		 * 
		 * @param a_Context
		 *            The Context the view is running in
		 * @param a_PhoneNumbers
		 *            The phone numbers to be displayed
		 */
		public PhoneNumberAdapter(Context a_Context,
				TMethodsField[] a_PhoneNumbers) {
			_phoneNumbers = a_PhoneNumbers;
			_inflater = LayoutInflater.from(a_Context);
		}

		/**
		 * Set the phone numbers to be displayed
		 * 
		 * @param a_PhoneNumbers
		 *            The phone numbers to be displyed
		 */
		public void setPhoneNumbers(TMethodsField[] a_PhoneNumbers) {
			_phoneNumbers = a_PhoneNumbers;
			notifyDataSetChanged();
		}

		/**
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// A null array shows as an empty list.
			return _phoneNumbers == null ? 0 : _phoneNumbers.length;
		}

		/**
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int a_Position) {
			// Items are identified by position only. The data itself is read from the array.
			return a_Position;
		}

		/**
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int a_Position) {
			return a_Position;
		}

		/**
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int a_Position, View a_ConvertView,
				ViewGroup a_Parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (a_ConvertView == null) {
				// With a null parent, the inflater ignores the row root's layout parameters.
				a_ConvertView = _inflater.inflate(
						R.layout.methods_list_item, null);

				// Creates a ViewHolder and store references to the two children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView) a_ConvertView
						.findViewById(R.id.text);
				holder.icon = (ImageView) a_ConvertView
						.findViewById(R.id.icon);

				// Bind the data efficiently with the holder.
				a_ConvertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) a_ConvertView.getTag();
			}

			// Bind the data efficiently with the holder.
			holder.text.setText(_phoneNumbers[a_Position].Value);
			// IconId must be a valid drawable resource for every entry.
			holder.icon.setImageResource(_phoneNumbers[a_Position].IconId);

			// Return the view
			return a_ConvertView;
		}

		static class ViewHolder {
			TextView text;
			ImageView icon;
		}
	}
}
