/*
 * A button whose background switches between two drawables found by name. The constructor resolves
 * "<name>_enabled" and "<name>_selected" from the app's drawable resources. setSelected applies
 * the matching one before passing the state on to Button.
 */
package com.prisalor.myroom.UI;

import android.content.Context;
import android.widget.Button;

public class BuildMenuBtn  extends Button {

    int enabledID ;
    int selectedID ;

    public BuildMenuBtn(Context context, String buttonName) {
        super(context);


        // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
        // then removes the background.
        enabledID = getResources().getIdentifier("drawable/"+buttonName+"_enabled", null, "com.prisalor.myroom");
        selectedID = getResources().getIdentifier("drawable/"+buttonName+"_selected", null, "com.prisalor.myroom");


    }

    @Override
    public void setSelected(boolean selected) {
        if(selected == true){
            setBackgroundResource(selectedID);
        }
        else{
            setBackgroundResource(enabledID);

        }

        super.setSelected(selected);
    }

    @Override
    public boolean isSelected() {
        return super.isSelected();
    }
}
