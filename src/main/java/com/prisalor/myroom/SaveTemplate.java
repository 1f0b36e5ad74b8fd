/*
 * Asks for a template name, prefilled with the project name, and on OK writes the current walls to
 * a file of that name under the Templates folder of the app root, then closes. The file holds the
 * archive version, the wall count and then each wall's own data in index order. Plane textures are
 * zeroed before each wall is written. An IOException is only printed, and the activity finishes
 * either way.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prisalor.myroom.Viewer3D.MyApplication;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class SaveTemplate extends Activity {
	EditText	m_editName;
	Button		m_btnOK;  
    MyApplication myApp = MyApplication.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_template);
        
        m_editName = (EditText)findViewById (R.id.templateName);
        String projectName = myApp.getProjectName();
        if(projectName != null) {
        	m_editName.setText (projectName);
        }
        m_btnOK = (Button)findViewById (R.id.templateNameBtn);
        m_btnOK.setOnClickListener (new View.OnClickListener () {
        	@Override
            public void onClick (View v) {
                String name = m_editName.getText().toString(); 
                saveTemplate (name);
                finish ();
            }
        });
        
    }


    protected void saveTemplate (String name) {
    	MyApplication myApp = MyApplication.getInstance();
		String rootDir = myApp.getRootDir (this);		
		String templatesDir = rootDir + "/Templates";
		myApp.makeDirs (templatesDir);

		// The name becomes the file name, so from here templatesDir holds the file path.
		templatesDir += "/" + name;
		try {
			FileOutputStream outProj = new FileOutputStream (templatesDir);
			BufferedOutputStream buffProj = new BufferedOutputStream (outProj);
			ObjectOutputStream out = new ObjectOutputStream (buffProj);

			// Write order is the file format: version int, wall count int, then per-wall data
			// saved with that version.
			int arcVersion = myApp.getArcVersion();
			out.writeInt(arcVersion);

			int nWalls = myApp.getNumWalls();
			out.writeInt (nWalls);
			for(int i = 0; i < nWalls; i++) {    // for each Wall 
				WallLocation wl = myApp.getWallLocationAt(i);
				wl.ZeroPlanesTexture();
				
				wl.SaveData (this, out, i, arcVersion);
			}
			// Closing flushes the buffered stream; it is skipped when a write throws.
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
			
    }
    
}
