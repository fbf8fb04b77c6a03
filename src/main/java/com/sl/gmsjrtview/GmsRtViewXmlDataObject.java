package com.sl.gmsjrtview;

import java.util.Vector;

/** The objects exist primarily to support multiple listeners per
    query/key. Each relevant GmsRtNode does NOT get a separate XML query
    instead only the first instance sets off the query. After the
    remotely delayed response, all other listeners are updated once the
    data is received.
*/
public class GmsRtViewXmlDataObject extends GmsRtViewDataObject
implements GmsRtViewDataObjectType {

    public String xmlSource;
    public String key;
    public String filterColumn = null;
    public String filterValue = null;

    public boolean isValid = false;

    public Vector filterObjects = new Vector();

    public GmsRtViewXmlDataObject( String rtViewKey, String xmlSource,
                                   String _key, String _filterColumn, String _filterValue)
    throws Exception {
	super( rtViewKey  );
	if (xmlSource == null) {
	    throw new Exception( "ERROR: Invalid xml source <null>.");
	}
	if (_key == null) {
	    throw new Exception( "ERROR: Invalid key <null>.");
	}
	this.xmlSource = xmlSource;
	key = _key;
	filterColumn = _filterColumn;
	filterValue  = _filterValue;
    }

    public GmsRtViewXmlDataObject( String xmlSource, String _key, Object listener)
    throws Exception {
        super( xmlSource + " " + _key, listener);
	if (xmlSource == null) {
	    throw new Exception( "ERROR: Invalid xml source <null>.");
	}
	if (_key == null) {
	    throw new Exception( "ERROR: Invalid key <null>.");
	}
	this.xmlSource = xmlSource;
	key = _key;
	if (listener != null) lastUpdateTime = System.currentTimeMillis();
    }

    protected GmsRtViewXmlDataObject( String key) {
        // called by GmsRtViewXmlDataObjMultiServer, xmlSource is dummy
        super( key);
        this.key = key;
        xmlSource = "";
    }
    
    @Override
    public Object updateDataField( Object dataValue) {
        lastUpdateTime = System.currentTimeMillis();
        return super.updateDataField(dataValue);
    }
    
    public boolean hasListeners() {
        return !isEmpty() || (filterObjects != null && filterObjects.size() > 0);
    }

    boolean flag;
    long lastUpdateTime;
    int count;
    long timestamp;
}
