/*
 * Builds the house summary list: total and floor area, wall count, exterior and interior wall
 * surface and door count, in metres or feet as the settings say. Counts come from the walls of
 * every room; areas come from each room's contour, computed with the application's shared wall
 * list, which is swapped for the room's walls and restored after the loop. Areas and surfaces show
 * a not-closed text unless every room gave a closed contour.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.widget.ListView;

import com.prisalor.myroom.Viewer3D.DoorInfo;
import com.prisalor.myroom.Viewer3D.HoleInfo;
import com.prisalor.myroom.Viewer3D.MyApplication;
import com.prisalor.myroom.Viewer3D.Room;
import com.prisalor.myroom.util.Utils;

import java.util.ArrayList;
import java.util.Vector;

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

        // The default door size from the settings, used only in the label of the door row.
        float doorHeight = Settings.getDoorHeight(this);
        float doorWidth = Settings.getDoorWidth(this);

        WallDetails details = new WallDetails();
        // Each room of the house: its walls and doors counted, its contour chained from its walls
        // (CalcContour); the application's own walls and contour are put back afterwards.
        Vector<WallLocation> appWalls = new Vector<WallLocation>();
        for (int i = 0; i < myApp.getNumWalls(); i++)
            appWalls.add(myApp.getWallLocationAt(i));
        // True only with at least one room; once a room's contour is not closed it stays false and
        // later rooms add no area, though their walls are still counted.
        boolean closed = !myApp.getHouse().getRooms().isEmpty();
        float areaBrutto = 0, areaNetto = 0;
        for (Room room : myApp.getHouse().getRooms())
        {
            for (WallLocation w : room.getWalls())
            {
                // Counts every wall of every room, hidden ones too.
                details.numOtherWalls++;
                for (HoleInfo hole : w.getHolesInfo())
                    if (hole instanceof DoorInfo)
                        details.numDoors++;
                // A wall two rooms share is hidden in one of them: counted there, once, as interior.
                float surface = w.getWallLength() * w.getHeight();
                // A visible wall stuck to another room (its room id is not -1) adds to neither
                // surface.
                if (w.isHidden())
                    details.surfaceInteriorWalls += surface;
                else if (w.getStickedWithRoomID() == -1)
                    details.surfaceExteriorWalls += surface;
            }
            // The contour is built from a copy of this room's walls.
            myApp.UpdateWallLocations(new Vector<WallLocation>(room.getWalls()));
            myApp.CalcContour();
            closed = closed && myApp.isContour();
            if (closed)
            {
                areaBrutto += myApp.calcAreaBrutto(this);
                // The floor is the contour moved in by half the first wall's thickness; all sides
                // of the room get that same inset.
                areaNetto += areaInside(myApp.mContour, room.getWalls().get(0).getThickness() / 2);
            }
        }
        // Restores the shared walls and contour, so the application's wall list and contour are as
        // they were before this screen.
        myApp.UpdateWallLocations(appWalls);
        myApp.CalcContour();

        m_list = new ArrayList<RoomDetailsModel>();

         String units = Settings.getUnits(this);
        String lengthUnit = "m";
        String areaUnit = "m2";
        if (units.equals("feet"))
        {
            lengthUnit = "ft";
            areaUnit = "ft2";
            // the house and the settings hold metres
            float ft2 = Settings.convertToFeet(Settings.convertToFeet(1));
            areaBrutto *= ft2;
            areaNetto *= ft2;
            details.surfaceExteriorWalls *= ft2;
            details.surfaceInteriorWalls *= ft2;
            doorHeight = Settings.convertToFeet(doorHeight);
            doorWidth = Settings.convertToFeet(doorWidth);
        }
        // String.format uses the default locale, so the decimal mark follows the device language.
        String sAreaBrutto = closed ? String.format("%.2f", areaBrutto) : getString(R.string.contourNotClosed);
        String sAreaNetto = closed ? String.format("%.2f", areaNetto) : getString(R.string.contourNotClosed);

        m_list.add(new RoomDetailsModel(getString(R.string.totalArea), areaUnit, sAreaBrutto));  // total area brutto
        m_list.add(new RoomDetailsModel(getString(R.string.floorArea), areaUnit, sAreaNetto));  // total area netto

        if (details.numDryWalls > 0)
        {
            m_list.add(new RoomDetailsModel("Dry walls", "units", String.format("%d", details.numDryWalls)));
            m_list.add(new RoomDetailsModel("Dry walls", areaUnit, String.format("%.2f", details.areaDryWalls)));
        }
        if (details.numOtherWalls > 0)
        {
            String name = "Walls";
            if (details.numDryWalls > 0)
                name = "Other walls";
            m_list.add(new RoomDetailsModel(name, "units", String.format("%d", details.numOtherWalls)));
        }

        String sSurfaceExteriorWalls, sSurfaceInteriorWalls;
        // Wall surfaces are only shown when every room's contour is closed. Otherwise the
        // not-closed text is shown.
        if (closed)
        {
            sSurfaceExteriorWalls = String.format("%.2f", details.surfaceExteriorWalls);
            sSurfaceInteriorWalls = String.format("%.2f", details.surfaceInteriorWalls);
        }
        else
        {
            sSurfaceExteriorWalls = getString(R.string.contourNotClosed);
            sSurfaceInteriorWalls = getString(R.string.contourNotClosed);
        }
        m_list.add(new RoomDetailsModel("Exterior walls", areaUnit, sSurfaceExteriorWalls));
        m_list.add(new RoomDetailsModel("Interior walls", areaUnit, sSurfaceInteriorWalls));

        if (details.numDoors > 0)
        {            
            m_list.add(new RoomDetailsModel(String.format("Doors (%.2f %s/%.2f %s)", doorHeight, lengthUnit, doorWidth, lengthUnit),
                            "units", String.format("%d", details.numDoors)));
        }
        RoomDetailsAdapter adapter = new RoomDetailsAdapter(this, m_list);
        listView.setAdapter(adapter);
        String title = getString(R.string.app_name) + " [Details]";
        setTitle(title);
    }

    // Area inside a closed contour (its last point is its first again) once each side is moved in
    // by d: each corner moves along the inward normals of its two sides (shoelace formula).
    private static float areaInside(Vector<PointF> contour, float d)
    {
        // The closing point repeats the first, so the contour has n sides and as many corners.
        int n = contour.size() - 1;
        float[] nx = new float[n], ny = new float[n];
        float turn = 0, area = 0;
        for (int i = 0; i < n; i++)
        {
            PointF a = contour.get(i), b = contour.get(i + 1);
            float length = Utils.getDistance(a, b);
            // (nx, ny) is the unit normal on the left of the side from a to b.
            nx[i] = (a.y - b.y) / length;
            ny[i] = (b.x - a.x) / length;
            // turn is twice the signed area: positive when counterclockwise, where left normals
            // point inward; its sign flips the shift for clockwise contours.
            turn += a.x * b.y - b.x * a.y;
        }
        PointF[] inner = new PointF[n];
        for (int i = 0; i < n; i++)
        {
            int j = (i + n - 1) % n;
            // k times (n_i + n_j) puts the corner at distance d from both sides: at a right angle
            // the dot product is 0, k is d and the corner moves d along each normal; for straight
            // sides it is 1, k is d/2 and the sum 2n moves it by d.
            float k = Math.signum(turn) * d / (1 + nx[i] * nx[j] + ny[i] * ny[j]);
            inner[i] = new PointF(contour.get(i).x + k * (nx[i] + nx[j]), contour.get(i).y + k * (ny[i] + ny[j]));
        }
        for (int i = 0; i < n; i++)
            area += inner[i].x * inner[(i + 1) % n].y - inner[(i + 1) % n].x * inner[i].y;
        return Math.abs(area) / 2;
    }
}
