package com.sl.gmsjrtview;

import com.sl.gmsjrt.GmsPanelType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

public class GmsBorderLayout extends BorderLayout
{
	Component components[]= new Component[5];	// array of components 
	Dimension preferredSizes[] = new Dimension[5]; // model preferred size
 	int minWidth=0; // minimal width allowed for this layout
 	
	@Override
	public void addLayoutComponent(Component comp,Object name)
	{
		super.addLayoutComponent(comp,name);
		
		// Only these five string names are tracked for scaling; other constraints are left to
		// BorderLayout alone.
		if (!(name instanceof String))
			return;
		
		String strName=(String)name;
		if (strName.equals("North"))
			components[0]=comp;
		else if (strName.equals("East"))
			components[1]=comp;
		else if (strName.equals("Center"))
			components[2]=comp;
		else if (strName.equals("West"))
			components[3]=comp;
		else if (strName.equals("South"))
			components[4]=comp;
	}
	
	@Override
	public void removeLayoutComponent(Component comp)
	{
		super.removeLayoutComponent(comp);
		for (int i=0;i<components.length;i++)
		{
			if (comp==components[i])
			{
				components[i]=null;
				preferredSizes[i]=null;
				break;
			}
		}
	}
	
	// order of operations: first North and South, then East and West, then Center.
	@Override
	public void layoutContainer(Container target)
    {
        Dimension parentSize = target.getSize();
        if (parentSize==null || parentSize.width==0 || parentSize.height==0)
        	return;
        
        // Layout is computed from the aspect-corrected preferred size, not the actual size, so
        // regions may not fill the whole container.
        Dimension calcSize=preferredLayoutSize(target);
        Insets insets =target.getInsets();
    	// maintain insets separately for both (total) directions
        int top=insets.top;
        int bottom=calcSize.height-insets.bottom;
        int left=insets.left;
        int right=calcSize.width-insets.right;
        
        int vgap=getVgap();
        int hgap=getHgap();
        	
        int containerH=bottom-top;
        int containerW=right-left;
    	
		// calculate model size
		Dimension modelSize = getOverallModelSize();
		
		// North and South run first so East, West and Center span only the height left between
		// them.
		if (preferredSizes[0]!=null)
		{
			// Each region gets its model share of the available span, e.g. containerH 300, North
			// height 50, model height 200 gives h 75.
			int h=(int)Math.round(containerH*(preferredSizes[0].height/(double)modelSize.height));
			components[0].setBounds(left, top, right-left, h);
			top+=h+vgap;
		}
		if (preferredSizes[4]!=null)
		{
			int h=(int)Math.round(containerH*(preferredSizes[4].height/(double)modelSize.height));
			components[4].setBounds(left, bottom-h, right-left, h);
			bottom-=h+vgap;
		}
		if (preferredSizes[1]!=null)
		{
			int w=(int)Math.round(containerW*(preferredSizes[1].width/(double)modelSize.width));
			components[1].setBounds(right-w,top,w, bottom-top);
			right-=w+hgap;
		}
		if (preferredSizes[3]!=null)
		{
			int w=(int)Math.round(containerW*(preferredSizes[3].width/(double)modelSize.width));
			components[3].setBounds(left,top,w, bottom-top);
			left+=w+hgap;
		}
		
		// Center takes whatever remains and is placed even when its preferred size is null.
		if (components[2]!=null)
		{
			components[2].setBounds(left,top,right-left, bottom-top);
		}
    }
	
	// get preferred sizes of components in model coordinates - null for missing components
	// and for panels without a model
	private void getModelSizes()
	{
		// Recomputed on every call so removed or model-less panels drop out.
		for (int i=0;i<components.length;i++)
		{
			if (components[i]==null)
			{
				preferredSizes[i]=null;
				continue;
			}
			if (components[i] instanceof GmsPanelType)
			{
				GmsPanelType panelComp=(GmsPanelType)components[i];
				if (panelComp.getModel()==null)
				{
					preferredSizes[i]=null;
					continue;
				}
			}
			preferredSizes[i]=components[i].getPreferredSize();
		}
	}
	
	// prefered size calc for the entire layout, based on components' preferred sizes 
	@Override
	public Dimension preferredLayoutSize(Container parent)
	{
		Dimension modelSize=getOverallModelSize();
		
        Dimension size = parent.getSize();
        int parentW=0;
        int parentH=0;
		Insets insets = parent.getInsets();
		 
        if (size != null) 
        {
        	// exclude insets
        	parentW= size.width-insets.left-insets.right;
        	parentH= size.height-insets.top-insets.bottom;
		
        	// make sure this is maintaining the aspect ratio of the model - broaden up to the aspect constraint
        	if (parentW!=modelSize.width || parentH!=modelSize.height)
        	{
        		// An empty or negative inner area falls back to the model size.
        		if (parentW<1 || parentH<1)
        		{
        			parentW=modelSize.width;
        			parentH=modelSize.height;
        		}
        		else
        		{
        			// Shrink the longer side to fit the model aspect, e.g. model 400x200 in a
        			// 500x200 parent gives width 400.
        			double aspect=((double)modelSize.width)/modelSize.height;
        			if (parentW>(parentH*aspect))
        				parentW=(int)Math.round(parentH*aspect);
        			else if (parentH>(parentW/aspect))
        				parentH=(int)Math.round(parentW/aspect);
        			// minWidth wins over the parent size, so the height follows the aspect and may
        			// exceed the parent.
        			if (parentW<minWidth)
        			{
        				parentW=minWidth;
        				parentH=(int)Math.round(parentW/aspect);
        			}
        		}
        	}
        }
          
		modelSize.width=parentW+insets.left+insets.right;
		modelSize.height=parentH+insets.top+insets.bottom;
		
		return modelSize;
	}
	
	// calculate size of the entire layout (total of up to 5 attached components)
	private Dimension getOverallModelSize()
	{
		getModelSizes();
		int totalH=0;
		int totalW=0;
		int maxNS_W=0;
		int maxEW_H=0;
		
		// top and bottom dimensions as dictated by the N and S heights, which may
		// override E and W heights
		Dimension compDim=preferredSizes[0];
		if (compDim!=null)
		{
			maxNS_W=Math.max(maxNS_W,compDim.width);
			totalH+=compDim.height;
		}
		compDim=preferredSizes[4];
		if (compDim!=null)
		{
			maxNS_W=Math.max(maxNS_W,compDim.width);
			totalH+=compDim.height;
		}
		
		// left and right dimensions as dictated by the E and W widths, which may
		// override N and S widths
		compDim=preferredSizes[1];
		if (compDim!=null)
		{
			totalW+=compDim.width;
			maxEW_H=Math.max(maxEW_H,compDim.height);
		}
		compDim=preferredSizes[3];
		if (compDim!=null)
		{
			totalW+=compDim.width;
			maxEW_H=Math.max(maxEW_H,compDim.height);
		}
		compDim=preferredSizes[2];
		if (compDim!=null)
		{
			totalW+=compDim.width;
			maxEW_H=Math.max(maxEW_H,compDim.height);
		}

		// Height is North plus South plus the tallest of East, West and Center; width is the wider
		// of the North/South maximum and the East+West+Center sum.
		totalH+=maxEW_H;
		totalW=Math.max(maxNS_W,totalW);
		
		return new Dimension(totalW,totalH);
	}
}
