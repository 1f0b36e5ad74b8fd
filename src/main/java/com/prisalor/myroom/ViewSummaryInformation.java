package com.prisalor.myroom;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.prisalor.myroom.Viewer3D.MyApplication;

import java.util.ArrayList;

public class ViewSummaryInformation extends Activity
{
    MyApplication myApp;
    
    ArrayList<RoomDetailsModel> m_list;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information);

        ListView listView = (ListView)findViewById(R.id.listview);
        myApp = MyApplication.getInstance();

        // These values go into the door row label, marked with the same unit as the walls.
        float doorHeight = Settings.getDoorHeight(this);
        float doorWidth = Settings.getDoorWidth(this);

        WallDetails details = new WallDetails();
        m_list = new ArrayList<RoomDetailsModel>();

         // Any value other than "feet" is labelled in metres.
         String metric = Settings.getUnits(this);
        String qt = "m";
        String qt2 = "m2";
        if (metric.equals("feet"))
        {
            qt = "ft";
            qt2 = "ft2";
        }
        String sAreaBrutto = getString(R.string.contourNotClosed);
        String sAreaNetto = getString(R.string.contourNotClosed);

        m_list.add(new RoomDetailsModel(getString(R.string.totalArea), qt2, sAreaBrutto));  // total area brutto
        m_list.add(new RoomDetailsModel(getString(R.string.floorArea), qt2, sAreaNetto));  // total area netto

        // The wall and door rows below are added only when the counts in details are above zero.
        if (details.numDryWalls > 0)
        {
            m_list.add(new RoomDetailsModel("Dry walls", "units", String.format("%d", details.numDryWalls)));
            m_list.add(new RoomDetailsModel("Dry walls", qt2, String.format("%.2f", details.areaDryWalls)));
        }
        if (details.numOtherWalls > 0)
        {
            String name = "Walls";
            // Named "Other walls" only when a dry wall row is listed too, to tell them apart.
            if (details.numDryWalls > 0)
                name = "Other walls";
            m_list.add(new RoomDetailsModel(name, "units", String.format("%d", details.numOtherWalls)));
        }

        String sSurfaceExterionWalls, sSurfaceInteriorWalls;
        // Wall surfaces are only shown for a closed contour. Otherwise the not-closed text is
        // shown.
        if (myApp.isContour() == true)
        {
            sSurfaceExterionWalls = String.format("%.2f", details.surfaceExteriorWalls);
            sSurfaceInteriorWalls = String.format("%.2f", details.surfaceInteriorWalls);
        }
        else
        {
            sSurfaceExterionWalls = getString(R.string.contourNotClosed);
            sSurfaceInteriorWalls = getString(R.string.contourNotClosed);
        }
        m_list.add(new RoomDetailsModel("Exterior walls", qt2, sSurfaceExterionWalls));
        m_list.add(new RoomDetailsModel("Interior walls", qt2, sSurfaceInteriorWalls));

        if (details.numDoors > 0)
        {            
            // String.format uses the default locale, so the decimal separator may be a comma.
            m_list.add(new RoomDetailsModel(String.format("Doors (%.2f %s/%.2f %s)", doorHeight, qt, doorWidth, qt),
                            "units", String.format("%d", details.numDoors)));
        }
        RoomDetailsAdapter adapter = new RoomDetailsAdapter(this, m_list);
        listView.setAdapter(adapter);
        String title = getString(R.string.app_name) + " [Details]";
        setTitle(title);
    }
    
}
