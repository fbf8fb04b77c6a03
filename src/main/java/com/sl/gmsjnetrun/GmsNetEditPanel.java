/*
 * A net run panel built in edit mode that forwards its data-changed flag to its GmsNetEditor and
 * exposes that editor's edit manager.
 */
package com.sl.gmsjnetrun;

import com.sl.gmsjnet.GmsNetEditManager;
import com.sl.gmsjrt.GmsModelCode;

public class GmsNetEditPanel extends GmsNetRunPanel
{
   public GmsNetEditManager editmgr;
   private GmsNetEditor editor;  // shortcut
   
   public GmsNetEditPanel()
      {
      super(true);
      editor = (GmsNetEditor)netEditor;
      editmgr = editor.editmgr;
      }
      
   public void setDataChanged(boolean changed)
      {
      editor.setDataChanged(changed);
      }
      
   public boolean getDataChanged()
      {
      return editor.getDataChanged();
      }
      
   public void setModel(GmsModelCode code)
      {
      super.setModel(code);
      // Re-read so that the field matches the editor's current manager after the model is set.
      editmgr = editor.editmgr;
      }
}
