/*
 * Lists the projects stored as subfolders of the application folder in a single-choice list and
 * lets the user load or delete the selected one. onStart and each button path call
 * populateProjects, which rescans the folder, sorts the names case-insensitively, rebuilds the
 * list and clears the selection. Tapping a row stores the name in m_projectName, which the OK and
 * Delete buttons read. Loading runs on a background thread behind a progress dialog, and
 * m_loadProjectHandler closes both dialogs when it finishes. A second path fetches a JSON project
 * list from a server into m_remoteProjects, with m_once preventing repeat fetches, and can delete
 * a remote project by its permission id.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.prisalor.myroom.Authentication;
import com.prisalor.myroom.LoadProjectAdapter;
import com.prisalor.myroom.ProjectListItem;
import com.prisalor.myroom.R;
import com.prisalor.myroom.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoadProjectDialog extends DialogFragment implements View.OnClickListener
{		
    private TextToSpeech tts;
    Activity m_context;
    MyApplication myApp;    
    /**
     * Stays 0 until the remote list has been fetched or trimmed, then becomes 1, after which
     * selectRemoteProject shows the cached m_remoteProjects instead of contacting the server.
     */
    int m_once;
    /**
     * Hold the current selection; populateProjects resets the first three to null, so each rebuild
     * of the list drops the selection.
     */
    String m_projectName, m_owner, m_url, m_permissionId;
    static final String TAG = "ProjectList";
    /**
     * handlerSelectRemoteProject treats any code other than FINISH_IMPORT_REMOTE_PROJECT, such as
     * -1, as failure.
     */
    static final int FINISH_IMPORT_REMOTE_PROJECT = 0, FINISH_LOADING = 1;

    ArrayList<ProjectListItem> m_remoteProjects = new ArrayList<ProjectListItem>();
    ArrayList<ProjectListItem> m_localProjects = new ArrayList<ProjectListItem>();
    
    LoadProjectAdapter m_adapter;
        
    @Override
    public void onCreate(Bundle savedInstanceState)
    {    	
        super.onCreate(savedInstanceState);
        myApp = MyApplication.getInstance();
        m_context = getActivity();

        if (savedInstanceState == null)
        	m_once = 0;
        
    }
    
    @Override
    public void onStart() {
        super.onStart();    
        
        // Runs after onCreateView, so getView() inside populateLocalListView finds the inflated
        // layout; folders changed in the meantime show up.
        populateProjects();
    }
    
    @Override	
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	View root = inflater.inflate(R.layout.project_list, container, false);
        Button btnLoad = (Button)root.findViewById(R.id.btnOK);
        // Both buttons share this fragment as listener; onClick tells them apart by view id.
        btnLoad.setOnClickListener(this);
        
        Button btnDelete = (Button)root.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        
        return root;
    } 
        
    public void onClick(View v)
    {
        ListView listView = (ListView)getView().findViewById(R.id.listView);
        // The list is emptied before either action, and populateProjects refills it afterwards
        // from onBtnOK, onBtnDelete or the NO button.
        listView.setAdapter(null);

        if (v.getId() == R.id.btnOK)
            onBtnOK();
        else if (v.getId() == R.id.btnDelete)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
            builder.setTitle("Confirm");
            builder.setMessage("Are you sure you want to delete this project?");

            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                	// onBtnDelete reads m_projectName, which still holds the row chosen before the
                	// confirmation.
                	onBtnDelete();
                }
            });

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                	populateProjects();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

    }
    private void onBtnDelete()
    {
        String fileName = null;
        if (m_projectName != null)
        {
            // A project is the folder of that name directly under the application folder, as found
            // by getLocalProjectNames.
            fileName = myApp.getApplicationFolderDir(this.getActivity() ) + "/" + m_projectName;
            File file = new File(fileName);
            final String s;
            if (Utils.DeleteRecursive(file))
                s = m_projectName + " has deleted successfully";
            else
                s = "deleting has failed";
            // The Handler uses the looper of the thread running this click, so the toast shows
            // after the current handling returns.
            final Handler handler = new Handler();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(m_context, s, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Runs even with nothing selected, so the list emptied by onClick is always restored.
        populateProjects();
    }

    private void deleteRemoteProject() {
        MyApplication.m_progressDlg = ProgressDialog.show(this.getActivity(),
                "Please wait", "Deleting...");
        // The server call runs off the calling thread; the result goes back as msg.what 1 for
        // success or 0 for failure.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean res = myApp.deleteRemoteProject(getActivity(), m_permissionId);
                Message msg = new Message();

                if (res)
                    msg.what = 1;
                else
                    msg.what = 0;
                handlerDeletePermission.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Created with the fragment, so messages are handled on that thread's looper, where the
     * progress dialog and toast are touched; any exception inside is swallowed.
     */
    private Handler handlerDeletePermission = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                MyApplication.dismissProgressDialog();
                String msgText;
                if (msg.what == 1)
                    msgText = "Deleting succeeded";
                else
                    msgText = "Deleting failed";
                Toast.makeText(m_context, msgText, Toast.LENGTH_SHORT).show();

                for (int i = m_remoteProjects.size() -1; i >= 0; i--) {
                    ProjectListItem item = m_remoteProjects.get(i);
                    if (item.getProjectName() == m_projectName &&
                            item.getOwner() == m_owner &&
                            item.getUrl() == m_url &&
                            item.getPermissionId() == m_permissionId)
                    m_remoteProjects.remove(i);
                }
                // Marks the remote list as current, so a later selectRemoteProject shows this
                // trimmed copy instead of fetching again.
                m_once = 1;
                populateProjects();

            } catch (Exception e) {}
        }
    };

    private void populateProjects() {
        // With the selection cleared, pressing OK or Delete before tapping a row only refreshes
        // the list.
        m_projectName = null;
        m_owner = null;
        m_url = null;

        String[] data = selectLocalProject();
        populateLocalListView(data);
    	
    }

    private String[] selectLocalProject() {

        // The returned names keep the order of m_localProjects because the row click looks items
        // up by position.
        getLocalProjectNames();
        
        if (m_localProjects.isEmpty() == false) {
            // Case-insensitive, so "beta", "Alpha" becomes "Alpha", "beta".
            Collections.sort(m_localProjects, new Comparator<ProjectListItem>() {

                @Override
                public int compare(ProjectListItem obj1, ProjectListItem obj2) {
                    return obj1.getProjectName().compareToIgnoreCase(obj2.getProjectName());
                }
            });
        }

        int N = m_localProjects.size();

        String[] data = new String[N];
        for (int i = 0; i < N; i++) {
            ProjectListItem item = m_localProjects.get(i);
            data[i] = item.getProjectName();       
        }

        return data;
    }

    private void getLocalProjectNames()
    {
        // Cleared first so each scan replaces the previous list instead of appending to it.
        m_localProjects.clear();

        String rootDir = myApp.getApplicationFolderDir(this.getActivity());
        File f = new File(rootDir);
        if (f.exists())
        {
            String []s = f.list();
            for (int i = 0; i < s.length; i++)
            {
                String fileName = s[i];
                if (fileName.equals("ExternObjects") || fileName.equals("AutoSave"))
                    continue;
                File f1 = new File(rootDir + File.separator + s[i]);
                // Only subfolders count as projects; plain files are ignored, and the items carry
                // no owner, url or permission id.
                if (f1.isDirectory())
                {
                    String projectName = f1.getName();
                    m_localProjects.add(new ProjectListItem(projectName, null, null, null));
                }
            }
        }

    }

    private void selectRemoteProject() {
        if (m_once == 0) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is posted to the UI thread, while authentication and the
                    // server request continue on this background thread.
                    m_context.runOnUiThread(new Runnable() {
                        public void run() {
                            MyApplication.dismissProgressDialog();
                            MyApplication.m_progressDlg = ProgressDialog.show(
                                    m_context, "",
                                    m_context
                                    .getString(R.string.ConnectionToServer));
                        }
                    });
                    new Authentication().getAuthentication(m_context);
                    // sb is handed to the server request, and its text is parsed by the handler
                    // only after success; no connection or a failed request sends -1.
                    if (myApp.isConnected(m_context)
                            && myApp.getProjectNamesFromServer(m_context, sb)) {
                        handlerSelectRemoteProject.sendEmptyMessage(FINISH_IMPORT_REMOTE_PROJECT);
                    } else {
                        handlerSelectRemoteProject.sendEmptyMessage(-1);
                    }
                }
            });
            thread.start();
        } else {
            populateRemoteListView();
        }
    }

    private void populateRemoteListView() {
        if (m_remoteProjects.isEmpty() == false) {
            Collections.sort(m_remoteProjects, new Comparator<ProjectListItem>() {

                @Override
                public int compare(ProjectListItem obj1, ProjectListItem obj2) {
                    return obj1.getProjectName().compareToIgnoreCase(obj2.getProjectName());
                }
            });
        }

        int N = m_remoteProjects.size();

        ProjectListItem[] data = new ProjectListItem[N];
        for (int i = 0; i < N; i++) {
            ProjectListItem item = m_remoteProjects.get(i);
            data[i] = item;
        }

        ListView listView = (ListView)getView().findViewById(R.id.listView);
        // Rows get the full items through LoadProjectAdapter, and setItemsCanFocus(true) lets
        // views inside a row take focus.
        m_adapter = new LoadProjectAdapter(this.getActivity(), R.layout.project_list_row, data);
        listView.setAdapter(m_adapter);
        listView.setItemsCanFocus(true);
    }

    private StringBuilder sb = new StringBuilder();

    private Handler handlerSelectRemoteProject = new Handler() {


        @Override
        public void handleMessage(Message msg) {

            // Dismissal is posted to the UI thread and wrapped in try, so a failure there cannot
            // stop the parsing below.
            m_context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try
                    {
                        MyApplication.dismissProgressDialog();
                    } catch (Exception e) {
                        //do nothing
                    }
                }
            });

            if (msg.what == FINISH_IMPORT_REMOTE_PROJECT) {
                m_remoteProjects.clear();

                // Expects a JSON array of objects, each with the string keys project_name, owner,
                // url and permission_id.
                String data = sb.toString();
                String owner, projectName, url, permissionId;
                JSONObject o;
                JSONArray jsonArray;
                JSONTokener tokener = new JSONTokener(data);
                // A JSONException, for example a missing key in one object, ends the loop: earlier
                // objects stay in m_remoteProjects, the view is not rebuilt and m_once stays 0, so
                // the next call fetches again.
                try {
                    jsonArray = new JSONArray(tokener);
                    int N = jsonArray.length();
                    for (int i = 0; i < N; i++) {
                        o = jsonArray.getJSONObject(i);
                        projectName = o.getString("project_name");
                        owner = o.getString("owner");
                        url = o.getString("url");
                        permissionId = o.getString("permission_id");
                        m_remoteProjects.add(new ProjectListItem(projectName, owner, url, permissionId));
                    }
                    populateRemoteListView();
                    m_once = 1;



                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any failure code leaves the remote list and list view empty without touching
                // m_once, so a later call retries.
                m_remoteProjects.clear();
                ListView listView = (ListView)getView().findViewById(R.id.listView);
                listView.setAdapter(null);
            }
        }

    };

    protected void populateLocalListView(String[] data)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(m_context, android.R.layout.simple_list_item_single_choice, data);
        ListView listView = (ListView)getView().findViewById(R.id.listView);
        // Rows hold no focusable children, so taps reach the item click listener;
        // CHOICE_MODE_SINGLE keeps one row checked at a time.
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // position indexes m_localProjects directly, which holds because data was built
                // from it in the same order.
                ProjectListItem item = m_localProjects.get(position);
                m_projectName = item.getProjectName();
                m_owner = null;
                m_url = null;

            }
        });
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closes any progress dialog still showing so it does not outlive this dialog.
        MyApplication.dismissProgressDialog();
        super.onDismiss(dialog);
    }

    private void onBtnOK()
    {
        if (m_projectName != null)
        {
            // m_projectName is read here before populateProjects at the end resets it to null; the
            // load thread does not read it.
            myApp.setProjectName(m_projectName);
            MyApplication.dismissProgressDialog();
            MyApplication.m_progressDlg = ProgressDialog.show(m_context, m_projectName, "Loading...");
            // ClearModel finishes on this thread before the load thread starts.
            myApp.ClearModel(m_context);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    myApp.loadData(m_context, MyApplication.LOCAL_MODEL);
                    // Sent through the handler so the dialogs are closed on its looper, not on
                    // this worker thread.
                    m_loadProjectHandler.sendEmptyMessage(FINISH_LOADING);
                }
            });
            thread.start();
        }
        populateProjects();
    }

    private Handler m_loadProjectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // FINISH_IMPORT_REMOTE_PROJECT replaces the current progress dialog with a new one
            // titled with the project name.
            if (msg.what == FINISH_IMPORT_REMOTE_PROJECT) {
                MyApplication.dismissProgressDialog();
                MyApplication.progressDialog(m_context, m_projectName, "Loading...");
            } else if (msg.what == FINISH_LOADING) {
                // Once loading finishes, both the progress dialog and this fragment close.
                MyApplication.dismissProgressDialog();
                dismiss();
            }
        }
    };
}
