package com.sl.gmsjnet;

import com.sl.gmsjrt.GmsAppObject;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

////////////////// GmsNetGridLayoutManager Class //////////////////

public class GmsNetGridLayoutManager extends GmsNetLayoutManager
{
//	instance variables:
private int columns				= 0 ;		/** 0 or less means the number of columns is computed from the available width
													*/
public boolean adjustOffsetNodes = false ;

//	Constructor
public GmsNetGridLayoutManager() {
	link_layout = 0 ; // override super-class attribute
	setAlignment (1, 4) ; // override super-class attribute
}

//	Method
public void setColumns (int columns) {
	this.columns = columns ;
}

//	Override super-class method
public void panelResized() {
	if (columns <= 0) {
		invalidate() ;
		validate() ;
		getPanel() .redrawGms() ;
	}
}

protected void doLayout() {
		double md_to_dc = this.getPanel() .getModel() .g$getPixelMultiplier() ;
		int needed_width, needed_height, count , max_need_width , max_need_height, wid, hi, ncols , nrows  ;
		int max_x = 0 ;
		int min_y = 0 ;

		if (this.fit_policy == 2) {
			Rectangle boundsMD = this .getPanel() .getModel() .getWCExtent() ;
			wid = boundsMD.width ;
			hi = boundsMD.height ;
		}
		else {
			wid = ((Component)this .getPanel()) .getBounds() .width ;
			hi = ((Component)this .getPanel()) .getBounds() .height ;

			if (wid <= 0 || hi <= 0) {
				wid = ((Component)this .getPanel()) .getSize() .width ;
				hi = ((Component)this .getPanel()) .getSize() .height ;
			}

			wid = (int) Math.round(md_to_dc * (wid - 1)) ;
			hi = (int) Math.round(md_to_dc * (hi - 1)) ;
		}

		// initialize
		count = max_need_width = max_need_height = 0 ;
		
		Object array[] = objects.getElementData() ;

		for (int k = 0;  k < array.length;  k++) {
			GmsAppObject object = (GmsAppObject)array[k] ;
			if (object == null || ! (object instanceof GmsNetNode))
				continue ;
			GmsNetNode netnode = (GmsNetNode)object ;

			if (! netnode.visible) // only visible nodes are laid out
				continue ;
			count++ ;
			Rectangle r = netnode.getWCExtent() ;

			if (adjustOffsetNodes) {
				if (netnode.x != (r.x + (r.width / 2))) // node is off-center horizontally, keep the largest offset
					if ((netnode.x - (r.x + (r.width / 2))) > max_x)
						max_x = netnode.x - (r.x + (r.width / 2)) ;
				if (netnode.y != (r.y + (r.height / 2))) // node is off-center vertically, keep the most negative offset
					if ((netnode.y - (r.y + (r.height / 2))) < min_y)
						min_y = netnode.y - (r.y + (r.height / 2)) ;
			}

			if (max_need_width < r.width)
				max_need_width = r.width ;
			if (max_need_height < r.height)
				max_need_height = r.height ;
		}

		if (this.cell_width > 0)
			needed_width = this.cell_width + this.cell_spacing_width ;
		else
			needed_width = max_need_width + this.cell_spacing_width ;
		if (this.cell_height > 0)
			needed_height = this.cell_height + this.cell_spacing_height ;
		else
			needed_height = max_need_height + this.cell_spacing_height ;

		if (this.columns <= 0) {
			ncols = wid - this.right_margin - this.left_margin ;
			nrows = hi - this.top_margin - this.bottom_margin ;

			if (this.fit_policy != 2) {
				Dimension sb_sizes = this .getPanel() .getScrollBarSizes() ;
				int scrollbar_width = (int) Math.round (md_to_dc * sb_sizes.width) ;

				// if the rows would not fit in the height, leave room for the vertical scroll bar
				int fit_cols = ncols / needed_width ;
				if (fit_cols <= 0)
					fit_cols = 1 ;
				if (((count-1) / fit_cols + 1) * needed_height > nrows)
					ncols -= scrollbar_width ;
			}

			// number of columns that fit
			if ((ncols /= needed_width) <= 0) // divide by cell width
				ncols = 1 ;
		}
		else
			ncols = this.columns ;

		wid = ncols * needed_width ;
		hi = ((count-1) / ncols + 1) * needed_height ;

		// add the margins around the grid
		wid = wid + (this.right_margin + this.left_margin) ;
		hi = hi + (this.top_margin + this.bottom_margin) ;

		this.setNeededSize (wid, hi) ;

		// position each visible node in the center of its cell
		int left_x = needed_width / 2 ;
		int bottom_y = needed_height / 2 ;

		int rr = 0, cc = 0 ;
		for (int k = 0;  k < array.length;  k++) {
			GmsAppObject object = (GmsAppObject)array[k] ;
			if (object == null || ! (object instanceof GmsNetNode))
				continue ;
			GmsNetNode netnode = (GmsNetNode)object ;

			if (! netnode.visible) // only visible nodes are laid out
				continue ;

			object.x = this.delta_x + max_x + left_x + cc*needed_width + this.left_margin ;
			object.y = this.delta_y + min_y + hi - (bottom_y + rr*needed_height + this.top_margin) ;

			if (++cc >= ncols) {
				cc = 0 ;
				rr++ ;
			}
		}
		this.setModelSize (wid, hi) ;
		this.valid = true ;
}

//	Method
public String toString() {
	return "GmsNetGridLayoutManager" ;
}

}	// end of class
