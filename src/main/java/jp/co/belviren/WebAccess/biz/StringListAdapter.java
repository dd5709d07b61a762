/*
 * Backs a list view with text rows, each carrying a selection flag and a status value.
 * setStringList or addString fills the entries, changeFlg toggles a row's flag, and getView paints
 * flagged rows gray, so callers must refresh the list after a change. init sets the text size used
 * for every row. Rows are read back by position through getText, getFlg and getStatus rather than
 * getItem.
 */
package jp.co.belviren.WebAccess.biz;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.belviren.WebAccessBiz.R;

public class StringListAdapter extends BaseAdapter
{
	private ArrayList<StringInfomation> mStringList = new ArrayList<StringInfomation>();
	private LayoutInflater	mLayoutInflater;
	private Activity		mActivity;
	private float			mTextSize;
	
	private class StringInfomation
	{
		public String 	mText;
		public boolean 	mFlg;
		public int	  	mStatus;
		
		public StringInfomation(String text_,boolean flg_, int status)
		{
			mText = text_;
			mFlg = flg_;
			mStatus = status;
		}
	}
	
	public StringListAdapter(Context context_, AttributeSet attrs_)
	{
		// The context must be an Activity; attrs_ is not used.
		mActivity = (Activity)context_;
		mLayoutInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void init(float textSize)
	{
		// Must be called before rows are drawn; until then every row gets text size 0.
		mTextSize = textSize;
	}
	
	@Override
	public View getView(int position, View convertView_, ViewGroup parent)
	{
		// Reused rows keep their previous background, which is why both branches below set it
		// explicitly.
		View view = convertView_;
		
		if(view == null)
			view = mLayoutInflater.inflate(R.layout.textcheck_list, null);
		
		TextView textView = (TextView)view.findViewWithTag("text");
		textView.setText(mStringList.get(position).mText);
		textView.setTextSize(mTextSize);
		// Replaces the row's tag with its current position, so a recycled row never carries a
		// stale position.
		view.setTag(position);
		// highlight flagged rows
		if(mStringList.get(position).mFlg == true)
			view.setBackgroundColor(Color.GRAY);
		else
			view.setBackgroundColor(Color.TRANSPARENT);
		
		return view;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public int getCount() {
		return (mStringList == null) ? 0 :  mStringList.size();
	}

	
	
	/**
	 * Replaces all entries, resetting every flag to false and every status to 0; it does not
	 * notify the list view itself.
	 */
	public void setStringList(ArrayList<String> stringList_)
	{
		
	    mStringList.clear();
	    
		for(int loop = 0; stringList_.size() > loop; loop++)
		{
			mStringList.add(new StringInfomation(stringList_.get(loop), false, 0));
		}
	}
	
	public ArrayList<String> getStringList()
	{
		ArrayList<String> stringList = new ArrayList<String>();

		for(int loop = 0; mStringList.size() > loop; loop++){
			stringList.add(mStringList.get(loop).mText);
		}
		
		return stringList;
		
	}
	
	public void addString(String name_)
	{
		mStringList.add(new StringInfomation(name_, false, 0));
	}
	
	public void removeString(String name_)
	{
		for(int loop = 0; mStringList.size() > loop; loop++)
		{
			if(mStringList.get(loop).mText == name_)
			{
				mStringList.remove(loop);
			}
		}
	}
	
	public boolean changeFlg(int position_)
	{
		boolean ret = false;
		
		// Positions at or beyond the end are ignored and return false; a valid position flips the
		// flag, so calling it twice restores the original state.
		if(mStringList.size() > position_)
		{
			if(mStringList.get(position_).mFlg)
				mStringList.get(position_).mFlg = false;
			else
				mStringList.get(position_).mFlg = true;
			
			ret = true;
		}
		
		return ret;
	}
	
	public String getText(int position_)
	{
		String text = null;
		
		// Out-of-range positions give null here, false from getFlg and 0 from getStatus.
		if(mStringList.size() > position_)
			text = mStringList.get(position_).mText;
		
		return text;
		
	}
	
	public boolean getFlg(int position_)
	{
		boolean flg = false;
		if(mStringList.size() > position_)
			flg = mStringList.get(position_).mFlg;
		
		return flg;
		
	}
	
	
	public int getStatus(int position_)
	{
		int status = 0;
		if(mStringList.size() > position_)
			status = mStringList.get(position_).mStatus;
		
		// Every entry is created with status 0 and nothing in this class changes it, so this
		// returns 0 for every row.
		return status;
		
	}

}
