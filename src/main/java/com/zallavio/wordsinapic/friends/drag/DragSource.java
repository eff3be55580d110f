package com.zallavio.wordsinapic.friends.drag;

import android.view.View;

/**
 * Implemented by views a drag can start from; the drag controller reports back to them.
 */
public interface DragSource {
	
   public void setDragController(DragController dragController);

   /**
    * Called when a drag started from this source has finished.
    */
	public void onDropCompleted(View target, boolean success);
	public boolean allowDrag();
}
