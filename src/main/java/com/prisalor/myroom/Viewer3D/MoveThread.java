/*
 * Repeats a walking step on its own thread for as long as the Movable reports the movement mode
 * that was current when run began. The mode is read once to pick a direction, and then each loop
 * calls that direction's move method and sleeps WALK_REFRESH_RATE between steps. The thread ends
 * when the mode changes; an interrupt only prints a stack trace and does not stop the loop.
 */
package com.prisalor.myroom.Viewer3D;

import android.content.Context;

public class MoveThread implements Runnable {

    private final Movable movable;
    public Thread t;
    Context context;

    public MoveThread(Movable movable,Context context) {
        this.movable = movable;
        this.context = context;
    }
    /**
     * Each call makes a new thread, and t keeps only the most recent one.
     */
    public void Start(){
        t = new Thread(this);
        t.start();
    }

    @Override
    public void run() {
        // A mode other than the four directions makes run return at once.
        if (this.movable.getMoveMode() == Constants.MOVE.FORWARD){

            while (movable.getMoveMode() == Constants.MOVE.FORWARD) {
                movable.MoveForward();
                try {
                    Thread.sleep(Constants.WALK_REFRESH_RATE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (this.movable.getMoveMode() == Constants.MOVE.BACKWARD){

            while (movable.getMoveMode() == Constants.MOVE.BACKWARD) {
                movable.MoveBackward();
                try {
                    Thread.sleep(Constants.WALK_REFRESH_RATE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (this.movable.getMoveMode() == Constants.MOVE.LEFT){

            while (movable.getMoveMode() == Constants.MOVE.LEFT) {
                movable.MoveLeft();
                try {
                    Thread.sleep(Constants.WALK_REFRESH_RATE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (this.movable.getMoveMode() == Constants.MOVE.RIGHT){

            while (movable.getMoveMode() == Constants.MOVE.RIGHT) {
                movable.MoveRight();
                try {
                    Thread.sleep(Constants.WALK_REFRESH_RATE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

     }
    /**
     * getMoveMode is polled from the worker thread while other code changes the mode, so it must
     * return values that other threads have set.
     */
    public interface Movable{
        Constants.MOVE getMoveMode();
        void MoveForward();
        void MoveBackward();
        void MoveLeft();
        void MoveRight();
    }
}
