package com.dorviria.show.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorviria.show.R;
import com.dorviria.show.types.Contact;
import com.dorviria.show.util.PinyinUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of contact numbers to pick from, in the pinyin order the caller sorted them in. Each row
 * shows the contact's photo, name and number; the first row of each index letter (A to Z, "#"
 * for names that do not start with a letter) shows that letter above it, and
 * getPositionByIndexerLetter finds that row for the alphabetic bar.
 */
public class ContactSelectAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private List<Contact> mDataList = new ArrayList<Contact>();
	/** The index letter of each row of mDataList. */
	private List<String> mLetters = new ArrayList<String>();

	public ContactSelectAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void SetDataArray(List<Contact> dataList) {
		if (dataList == null) {
			dataList = new ArrayList<Contact>();
		}
		List<String> letters = new ArrayList<String>(dataList.size());
		for (Contact contact : dataList) {
			letters.add(getIndexerLetter(contact));
		}
		mDataList = dataList;
		mLetters = letters;
		notifyDataSetChanged();
	}

	/**
	 * The first row filed under letter, or -1 when there is none.
	 */
	public int getPositionByIndexerLetter(String letter) {
		if (letter == null) {
			return -1;
		}
		return mLetters.indexOf(letter.toUpperCase(Locale.US));
	}

	private static String getIndexerLetter(Contact contact) {
		String pinyin = contact.getNamePinyin();
		if (TextUtils.isEmpty(pinyin)) {
			pinyin = PinyinUtils.getPinyin(contact.getFormatName());
		}
		if (!TextUtils.isEmpty(pinyin)) {
			char c = Character.toUpperCase(pinyin.charAt(0));
			if (c >= 'A' && c <= 'Z') {
				return String.valueOf(c);
			}
		}
		return "#";
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= mDataList.size()) {
			return null;
		}
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.item_contact_select, parent, false);
			holder = new ViewHolder();
			holder.letterView = (TextView) view.findViewById(R.id.text_letter);
			holder.photoView = (ImageView) view.findViewById(R.id.image_photo);
			holder.nameView = (TextView) view.findViewById(R.id.text_name);
			holder.phoneView = (TextView) view.findViewById(R.id.text_phone);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Contact contact = mDataList.get(position);
		String letter = mLetters.get(position);
		if (position == 0 || !letter.equals(mLetters.get(position - 1))) {
			holder.letterView.setText(letter);
			holder.letterView.setVisibility(View.VISIBLE);
		} else {
			holder.letterView.setVisibility(View.GONE);
		}
		holder.nameView.setText(contact.getFormatName());
		holder.phoneView.setText(contact.getPrimePhoneNumber());
		holder.photoView.setImageResource(R.drawable.empty_photo);
		if (!TextUtils.isEmpty(contact.getAvatar())) {
			try {
				holder.photoView.setImageURI(Uri.parse(contact.getAvatar()));
			} catch (Exception e) {
				holder.photoView.setImageResource(R.drawable.empty_photo);
			}
		}
		return view;
	}

	static class ViewHolder {
		TextView letterView;
		ImageView photoView;
		TextView nameView;
		TextView phoneView;
	}
}
