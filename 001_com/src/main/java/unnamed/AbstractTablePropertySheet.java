package unnamed;

import com.zerog.ia.designer.PropertyChangeManager;
import com.zerog.ia.installer.Installer;

import java.awt.Container;
import java.beans.PropertyChangeEvent;

public abstract class AbstractTablePropertySheet {
    public PropertySheetNode headerNode = new PropertySheetNode("generalproperties.headernode", "Project Properties", null);

    public void addNode(PropertySheetNode node){
        headerNode.addChild(node);
    }

    public Container c; 
    public transient Installer parent = null;

    /**
     * Fires a {@link PropertyChangeEvent} for the given object, property name, old value and new value
     * through the parent installer's property change manager.
     * @param source the object whose property changed
     * @param propertyName the name of the changed property
     * @param oldValue old value
     * @param newValue new value
     */
    public void firePropertyChange(Object source, String propertyName, Object oldValue, Object newValue){
        if( source == null ) return;
        Installer parentInstaller = parent;
        if(parentInstaller != null){
            PropertyChangeManager pcm = (PropertyChangeManager)parentInstaller.getPropertyChangeManager();
            if(pcm !=null ){ 
               pcm.propertyChange(new PropertyChangeEvent(source, propertyName, oldValue, newValue));
            } else {
                System.err.println("AbstractTablePropertySheet.propertyChange: The Object: " + source);
                System.err.println("    contained an Installer: " + parentInstaller);
                System.err.println("    that did not possess a property change manager");
            }
        } else {
            System.err.println("AbstractTablePropertySheet.propertyChange: Object " + source + " doesn't have a parent Installer");
        }        
    }

}
