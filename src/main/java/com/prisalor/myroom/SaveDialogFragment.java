/*
 * Lets the user save the current project in one of two ways: over an existing project by tapping
 * its row, or under a new name typed in the box and confirmed with OK. Both paths go through
 * saveSelected, which trims the name, dismisses the fragment, shows a progress dialog and starts a
 * Thread on this fragment's run. run hands the name to MyApplication and calls SaveXMLData with
 * the captured activity. It then messages the handler, which closes the progress dialog and
 * dismisses the fragment again. getInstance hands out one shared instance, so its fields persist
 * between showings.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisalor.myroom.Viewer3D.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class SaveDialogFragment extends DialogFragment implements View.OnClickListener, Runnable {

    // Singleton
    private static SaveDialogFragment singleton;
    /**
     * Written on the main thread before the save thread starts, and read by run on that thread.
     */
    private String m_projectName;
    private Activity m_activity;
    private ProgressDialog pd;
    /**
     * Built with no Looper while the fragment is constructed on the main thread, so handleMessage
     * runs on the main thread. saveSelected always sets pd before starting the thread that posts
     * here.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (pd.isShowing())
                pd.dismiss();
            SaveDialogFragment.this.dismiss();
        }
    };
    private RadioAdapter existingProjectsAdapter;
    /**
     * Tapping a row saves at once under that project's name, with no OK step. The row's index is
     * kept in selectedItem.
     */
    private AdapterView.OnItemClickListener radioClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedItem = position;
            CheckedProjectListItem projectListItem = existingProjectsAdapter.getItem(position);
            saveSelected(projectListItem.getProjectName());
        }
    };

    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call.
     */
    public static SaveDialogFragment getInstance() {
        if (singleton == null)
        {
            singleton = new SaveDialogFragment();
        }
        return singleton;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(true);
        View rootView = inflater.inflate(R.layout.save_dialog_layout, container, false);
        ListView existingProjects = (ListView)rootView.findViewById(R.id.existingItemsList);
        // The list is rebuilt each time the view is created, so it shows the projects that exist
        // at that moment.
        List<CheckedProjectListItem> items = CheckedProjectListItem.convertListFromSuper(LoadProjectActivity.getExistingProjects(getActivity()));
        existingProjectsAdapter = new RadioAdapter(getActivity(), items);
        existingProjects.setAdapter(existingProjectsAdapter);
        existingProjects.setOnItemClickListener(radioClickListener);

        rootView.findViewById(R.id.btnOK).setOnClickListener(this);

        return rootView;
    }

    /**
     * Trims spaces, tabs and newlines from both ends, so "\tLoft " becomes "Loft". A name that is
     * blank after trimming only shows a toast and leaves the dialog open.
     */
    private void saveSelected(String projectName) {
        m_projectName = projectName;
        StringBuilder sb = new StringBuilder(m_projectName);
        int len = sb.length();
        while (len > 0 && (sb.charAt(len - 1) == '\n' || sb.charAt(len - 1) == ' '
                || sb.charAt(len - 1) == '\t')) {
            sb.deleteCharAt(len - 1);
            --len;
        }
        len = sb.length();
        while (len > 0 && (sb.charAt(0) == '\n' || sb.charAt(0) == ' ' || sb.charAt(0) == '\t')) {
            sb.deleteCharAt(0);
            --len;
        }
        String name = sb.toString();
        if (name.isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_name_of_project,
                    Toast.LENGTH_SHORT).show();
        } else {
            m_projectName = name;
            m_activity = getActivity(); // kept for the save: once dismissed, the fragment has no activity
            dismiss();
            pd = new ProgressDialog(getActivity());

            pd.setMessage("Please wait while saving...");
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();

            Thread thread = new Thread(SaveDialogFragment.this);
            thread.start();
        }
    }

    @Override
    public void onClick(View v) {
        Log.d("limiting save items", "number of items = " + existingProjectsAdapter.getCount());
        if(v.getId() == R.id.btnOK) {
            // The typed name is saved only while the list holds zero or one project. With two or
            // more, OK shows the premium toast instead. Tapping a row is not limited this way.
            if(existingProjectsAdapter.getCount() > 1) {
                Toast.makeText(getActivity(), "buy the premium to get more projects", Toast.LENGTH_LONG).show();
            } else {
                // getView() returns the root inflated in onCreateView, which contains the new-name
                // box.
                EditText editText = (EditText) getView().findViewById(R.id.setNewProjectEditText);
                saveSelected(editText.getText().toString());
            }
        }
    }

    /**
     * Fills each project_list_item row with a project name, reusing a recycled row when one is
     * passed in.
     */
    private class RadioAdapter extends ArrayAdapter<CheckedProjectListItem> {
        final static int RESOURCE = R.layout.project_list_item;
        final static int TEXT_VIEW_ID = R.id.projectName;

        public RadioAdapter(Context context, List<CheckedProjectListItem> objects) {
            super(context, RESOURCE, TEXT_VIEW_ID, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = ((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(RESOURCE, null);
            }
            TextView projectNameTextView = (TextView) itemView.findViewById(TEXT_VIEW_ID);
            // Removing the key listener keeps the row's TextView from accepting typed input.
            projectNameTextView.setKeyListener(null);
            CheckedProjectListItem projectListItem = getItem(position);
            projectNameTextView.setText(projectListItem.getProjectName());
            return itemView;
        }
    }

    @Override
    public void run() {
        MyApplication app = MyApplication.getInstance();
        app.setProjectName(m_projectName);
        app.SaveXMLData(m_activity, R.id.saveBtn);
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }

    /**
     * Index of the row last tapped, set by radioClickListener.
     */
    public int selectedItem;

    /**
     * A project list item with an added isChecked flag that starts as false.
     */
    private static class CheckedProjectListItem extends ProjectListItem {

        boolean isChecked = false;
        public boolean isChecked() {
            return isChecked;
        }
        public void setIsChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }

        private CheckedProjectListItem(Parcel in) {
            super(in);
        }

        public CheckedProjectListItem(ProjectListItem projectListItem) {
            super(projectListItem);
        }

        public CheckedProjectListItem(String projectName, String owner, String url, String permissionId) {
            super(projectName, owner, url, permissionId);
        }

        /**
         * Wraps each item with the copy constructor, keeping the original order. An empty list
         * gives an empty list.
         */
        public static List<CheckedProjectListItem> convertListFromSuper (List<ProjectListItem> list) {
            List<CheckedProjectListItem> savedProjectsList = new ArrayList<CheckedProjectListItem>();
            for (ProjectListItem item: list) {
                savedProjectsList.add(new CheckedProjectListItem(item));
            }
            return savedProjectsList;
        }

        /**
         * Recreates entries from a Parcel as CheckedProjectListItem objects, exposed through the
         * ProjectListItem type.
         */
        public static final Parcelable.Creator<ProjectListItem> CREATOR
                = new Parcelable.Creator<ProjectListItem>() {
            public ProjectListItem createFromParcel(Parcel in) {
                return new CheckedProjectListItem(in);
            }

            public ProjectListItem[] newArray(int size) {
                return new ProjectListItem[size];
            }
        };
    }


}
