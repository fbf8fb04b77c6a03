/*
 * Control manager whose factory method builds a GmsJControl from the requested type and model.
 */
package com.sl.gmsjrt;

public class GmsJControlManager extends GmsControlManager
{
    public GmsJControlManager()
    {
    }

    @Override
    public GmsControl CreateControl( int ctype, GmsModel model )
    {
        return new GmsJControl( ctype, model );
    }
}
