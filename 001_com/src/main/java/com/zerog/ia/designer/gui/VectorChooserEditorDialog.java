/*
 * Contract for a dialog that edits a Vector: setup hands it the vector, then executeDialog shows
 * it over the given parent with the given title.
 */
package com.zerog.ia.designer.gui;

import java.awt.Container;
import java.util.Vector;

public interface VectorChooserEditorDialog
{   
   public void setup(Vector values);
   public void executeDialog(Container parent, String title);
}
