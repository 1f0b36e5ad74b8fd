/*
 * Counters and surface sums filled by the summary screen, all starting at zero.
 */
package com.prisalor.myroom;

public class WallDetails
{
    public int numDoors;

    float areaDryWalls;
    int numDryWalls;
    int numOtherWalls;
    float surfaceExteriorWalls;
    float surfaceInteriorWalls;    
}
