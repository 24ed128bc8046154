/*
 * Shows groups and their children as rows of an expandable list with checkboxes, where each group
 * is a string map and `children.get(i)` holds the child maps of `groups.get(i)`, so the two lists
 * must stay index-aligned. Selection lives in the maps themselves as "true" or "false" under
 * `ITEM_SELECTED`, so the caller's lists are changed in place. Each row view records its group and
 * child positions in text views, which lets the single click handler find the map behind a
 * checkbox. Checking a group cascades down to its children and to groups whose "parentId" matches
 * its "_id", while child clicks can check or uncheck their group. `getSelectedChildIds` then reads
 * the result back out.
 */
package com.ixlatec.dmeasures;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlatec.dmeasures.util.ImageUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

public class SharePickerAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
	
	public static final String ITEM_SELECTED = "selected";
	
	private Context context;
	/**
	 * Group maps, read by "_id", "name", "parentId" and `ITEM_SELECTED`.
	 */
	private ArrayList<HashMap<String,String>> groups;
	/**
	 * One list of child maps per group, at the same index as its group.
	 */
	private ArrayList<ArrayList<HashMap<String,String>>> children;
	/**
	 * Redrawn after cascaded changes so every visible checkbox matches the maps.
	 */
	private ExpandableListView listView;
	
	public SharePickerAdapter(Context context, ExpandableListView listView, ArrayList<HashMap<String,String>> groups, ArrayList<ArrayList<HashMap<String,String>>> children) {
		this.context = context;
		this.listView = listView;
		this.groups = groups;
		this.children = children;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Stays -1 when "_id" is missing or not a number, since the parse failure is only logged.
		long id = -1;
		try {
			id = Long.parseLong(((HashMap<String,String>)getChild(groupPosition, childPosition)).get("_id"));
		} catch (Exception e) { e.printStackTrace(); }
		return id;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		HashMap<String,String> child = (HashMap<String,String>)getChild(groupPosition, childPosition);
		// Views are recycled, so every field below is set again on each call to clear the previous
		// row's values.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.share_picker_child_item, null);
		}

		TextView tv = (TextView)convertView.findViewById(R.id.drawingName);
		tv.setText(child.get("name"));
		try {
			ImageView iv = (ImageView)convertView.findViewById(R.id.drawingThumb);
			// A malformed thumbnail URI is only logged.
			iv.setImageBitmap(ImageUtil.getBitmap(new URI(child.get("thumbnail")), context));
		} catch (URISyntaxException e) { e.printStackTrace(); }
		TextView groupPosView = (TextView)convertView.findViewById(R.id.grouppos);
		// The position is written into the row so `onClick` can map the checkbox back to its map.
		groupPosView.setText(Integer.toString(groupPosition));
		TextView childPosView = (TextView)convertView.findViewById(R.id.childpos);
		childPosView.setText(Integer.toString(childPosition));
		CheckBox check = (CheckBox)convertView.findViewById(R.id.check);
		check.setOnClickListener(this);
		// Any value other than exactly "true", including a missing key, shows as unchecked.
		check.setChecked("true".equals(child.get(ITEM_SELECTED)));

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		long id = -1;
		try {
			id = Long.parseLong(((HashMap<String,String>)getGroup(groupPosition)).get("_id"));
		} catch (Exception e) { e.printStackTrace(); }
		return id;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		HashMap<String,String> group = (HashMap<String,String>)getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.share_picker_group_item, null);
		}
		
		TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
		tv.setText(group.get("name"));
		TextView groupPosView = (TextView)convertView.findViewById(R.id.grouppos);
		groupPosView.setText(Integer.toString(groupPosition));
		CheckBox check = (CheckBox)convertView.findViewById(R.id.check);
		check.setOnClickListener(this);
		check.setChecked("true".equals(group.get(ITEM_SELECTED)));
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onClick(View v) {
		// The checkbox must sit directly in the row root, whose id (group or child) tells which
		// kind of row was clicked.
		View parent = (View)v.getParent();
		if (parent.getId() == R.id.group) {
			String groupPosStr = ((TextView)parent.findViewById(R.id.grouppos)).getText().toString(); 
			// An empty position text means the row was never bound, so the click is ignored.
			if (groupPosStr.length()>0) {
				int groupPosition = Integer.parseInt(groupPosStr);
				boolean selected = ((CheckBox)v).isChecked();
				HashMap<String,String> group = (HashMap<String,String>)getGroup(groupPosition);
				group.put(ITEM_SELECTED, Boolean.toString(selected));
				
				// select child items
				selectChilds(groupPosition, selected);
				
				this.listView.invalidateViews();
			}
		} else if (parent.getId() == R.id.child) {
			String groupPosStr = ((TextView)parent.findViewById(R.id.grouppos)).getText().toString(); 
			if (groupPosStr.length()>0) {
				int groupPosition = Integer.parseInt(groupPosStr);
				String childPosStr = ((TextView)parent.findViewById(R.id.childpos)).getText().toString();
				if (childPosStr.length() > 0) {
					int childPosition = Integer.parseInt(childPosStr);
					boolean selected = ((CheckBox)v).isChecked();
					HashMap<String,String> child = (HashMap<String,String>)getChild(groupPosition, childPosition);
					child.put(ITEM_SELECTED, Boolean.toString(selected));
					
					// Example: a group has three children and two are already "true"; checking the
					// third leaves `allSelected` true, so the group becomes checked too.
					if (selected) {
						// check all childs are selected for a parent
						boolean allSelected = true;
						ArrayList<HashMap<String,String>> childs = children.get(groupPosition);
						for (int c=0; c<childs.size(); c++) {
							if (!"true".equals(childs.get(c).get(ITEM_SELECTED))) {
								allSelected = false;
								break;
							}
						}
						if (allSelected) {
							HashMap<String,String> group = (HashMap<String,String>)getGroup(groupPosition);
							group.put(ITEM_SELECTED, Boolean.toString(true));
							this.listView.invalidateViews();
						}
					} else {
						HashMap<String,String> group = (HashMap<String,String>)getGroup(groupPosition);
						if ("true".equals(group.get(ITEM_SELECTED))) {
							group.put(ITEM_SELECTED, Boolean.toString(false));
							this.listView.invalidateViews();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sets every child of the group, then each group whose "parentId" equals this group's "_id",
	 * and recurses into those groups. The "parentId" links must form a tree, because a cycle would
	 * keep the recursion going.
	 */
	private void selectChilds(int groupPosition, boolean selected) {
		// select all child items of the group
		ArrayList<HashMap<String,String>> childs = children.get(groupPosition);
		for (int c=0; c<childs.size(); c++)
			childs.get(c).put(ITEM_SELECTED, Boolean.toString(selected));
		// select sub groups recursively
		HashMap<String,String> group = groups.get(groupPosition);
		for (int g=0; g<groups.size(); g++)
			if (group.get("_id").equals(groups.get(g).get("parentId"))) {
				groups.get(g).put(ITEM_SELECTED, Boolean.toString(selected));
				selectChilds(g, selected);
			}
	}
	
	/**
	 * Scans all child lists in group order and then child order, returning the "_id" strings of
	 * the children marked "true". The result is empty when nothing is checked.
	 */
	public ArrayList<String> getSelectedChildIds() {
		ArrayList<String> selectedIds = new ArrayList<String>();
		// iterate groups
		for (int g=0; g<children.size(); g++) {
			// iterate children
			ArrayList<HashMap<String,String>> childs = children.get(g);
			for (int c=0; c<childs.size(); c++)
				if ("true".equals(childs.get(c).get(ITEM_SELECTED)))
					selectedIds.add(childs.get(c).get("_id"));
		}
		return selectedIds;
	}
}
