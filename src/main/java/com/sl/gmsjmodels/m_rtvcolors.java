package com.sl.gmsjmodels;

import com.sl.gmsjrt.GmsModel;

/**
 * The colour table model that the RTView display models share (gmsjrtview.m_basemodel
 * calls shareColorTable with its name): it keeps the standard GMS colour table.
 */
public class m_rtvcolors extends GmsModel
{
}
