/*
 * Builds a tree icon, either by compositing an InstallPiece's instance icons or from a single
 * image.
 */
package com.zerog.ia.designer.gui;

import com.zerog.ia.installer.InstallPiece;

import java.awt.Image;

import javax.swing.JTree;

public class TreeIcon extends CompositeImageIcon{

    public TreeIcon(JTree tree, Object obj){
        // obj must be an InstallPiece, otherwise the cast throws.
        super(((InstallPiece)obj).getInstanceIcons());

    }

    public TreeIcon(JTree tree, Image image){
         setImage(image);
    }
}
