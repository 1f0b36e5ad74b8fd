/*
 * Lets a child be detached from whatever container holds it.
 */
package com.prisalor.objloader;

/**
 * An object that holds child Object3d instances.
 */
public interface IObject3dContainer {
    void removeChild(Object3d $o);
}
