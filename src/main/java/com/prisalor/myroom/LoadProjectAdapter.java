/*
 * Adapts an array of project items to rows showing a name, an owner and a radio button, with at
 * most one row checked at a time. The constructor copies each item into a ProjectListModel with
 * m_checked false. getView binds a row to the model at its position and stores that model in the
 * radio button's tag. onClick, from either a row or its radio button, reads the model from that
 * tag, unchecks every model, checks the chosen one, records its fields for the getters and
 * redraws.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class LoadProjectAdapter  extends ArrayAdapter<ProjectListItem> implements View.OnClickListener {
	private Context m_context;
	private ProjectListModel[] m_objects;
	private String m_projectName;
	private String m_owner;
	private String m_url;
	private String m_permissionId;
	
	public LoadProjectAdapter(Context context, int textViewResourceId,
			ProjectListItem[] objects) 
	{
		super(context, textViewResourceId, objects);
		m_context = context;

		int N = objects.length;
		m_objects = new ProjectListModel[N];
		
		// copy the given items
		for (int i=0; i<N; i++)
		{	
			ProjectListItem item = objects[i];
			
			m_objects[i] = new ProjectListModel();
			m_objects[i].m_projectName = item.getProjectName();
			m_objects[i].m_owner = item.getOwner();
			m_objects[i].m_url = item.getUrl();
			m_objects[i].m_permissionId = item.getPermissionId();
			m_objects[i].m_checked = false;
		}
	}
	
	/**
	 * Holds a row's views and is stored as the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		 TextView txtProjectName;
		 TextView txtOwner;
		 RadioButton radioBtn;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null)
		{
			convertView = LayoutInflater.from(m_context).inflate(R.layout.project_list_row, null);
			convertView.setFocusable(true);
			convertView.setClickable(true);
			convertView.setOnClickListener(this);
			convertView.setBackgroundResource(android.R.drawable.menuitem_background);
			holder = new ViewHolder();
			convertView.setTag(holder);
			
			holder.txtProjectName = (TextView) convertView.findViewById(R.id.projectName);
			holder.txtOwner = (TextView) convertView.findViewById(R.id.owner);
			holder.radioBtn = (RadioButton) convertView.findViewById(R.id.radioBtn);
			holder.radioBtn.setOnClickListener(this);
			ProjectListModel element = m_objects[position];
			holder.radioBtn.setTag(element);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
			
			// A recycled row's radio tag must point at the model for its new position, or a click
			// would select the row's previous project.
			ProjectListModel element = m_objects[position];
			holder.radioBtn.setTag(element);
		}

		holder = (ViewHolder) convertView.getTag();

		ProjectListModel element = m_objects[position];
		holder.txtProjectName.setText(element.m_projectName);
		holder.txtOwner.setText(element.m_owner);
		holder.radioBtn.setChecked(element.m_checked);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// A click on the row itself looks up the radio button inside it, so both paths select
		// through the same tag.
		RadioButton radioBtn;
		if (v instanceof RadioButton) {
			radioBtn = (RadioButton) v;
		} else {
			radioBtn = (RadioButton) v.findViewById(R.id.radioBtn);
		}

		int N = m_objects.length;
		for (int i=0; i<N; i++)
		{
			m_objects[i].m_checked = false;
		}
		
		ProjectListModel element = (ProjectListModel) radioBtn.getTag();
		element.m_checked = true;
		
		m_projectName = element.m_projectName;
		m_owner = element.m_owner;
		m_url = element.m_url;
		m_permissionId = element.m_permissionId; 
		
		notifyDataSetChanged();
	}

	/**
	 * The four getters return null until some row has been clicked.
	 */
	public String getProjectName() 
	{
		return m_projectName;
	}

	public String getOwner() 
	{
		return m_owner;
	}
	
	public String getUrl() 
	{
		return m_url;
	}
	
	public String getPermissionId() 
	{
		return m_permissionId;
	}
}
