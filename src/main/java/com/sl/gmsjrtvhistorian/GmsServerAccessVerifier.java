package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GmsEnumerator;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Determines if a client host is allowed to connect to the server. 
 */
public class GmsServerAccessVerifier
{
    /**
     * The constants rise with restrictiveness (NONE < WHITE < GRAY < BLACK), so Math.max over list
     * types always keeps the most restrictive match.
     */
    public static final int NONE = 0;
    public static final int WHITE = 1;
    public static final int GRAY = 2;
    public static final int BLACK = 3;
    private Hashtable<String, ListEntry> whiteList;
    private Hashtable<String, ListEntry> blackList;
    private Hashtable<String, ListEntry> grayList;
    static boolean debugClientAccess = false;

    /** Set to a time (from System.currentTimeMillis) when the list was changed or loaded */
    public long modTime;

    /** Also match the canonical host name (ipaddr.getCanonicalHostName). */
    public static boolean TRY_FQDN = false;

    /** True while every loaded entry is an IP address, possibly with wildcards. */
    boolean onlyIpEntries = true;

    private static Pattern ipPattern, ipWildPattern;
    static
    {
        try
        {
            ipPattern = Pattern.compile("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$");
            ipWildPattern = Pattern.compile("^(?:[0-9\\*]{1,3}\\.){3}[0-9\\*]{1,3}$");
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Cache of host names, keyed by IP address string.
     */
    private static Hashtable<String, String> hostNameCache;
    static
    {
        hostNameCache = new Hashtable<String, String>();
    }

    public GmsServerAccessVerifier()
    {
        whiteList = new Hashtable<String, ListEntry>();
        blackList = new Hashtable<String, ListEntry>();
        grayList = new Hashtable<String, ListEntry>();
    }

    /**
     * Sets all related properties per the action type and returns a flag to indicate if
     * a modification was made.
     *
     * param name, of the client restriction property, e.g., client_whitelist.
     * param value, the entry.
     * param actionType,  one of:  1 add, 2 modify, or 3 remove.
     * return true if modification was made.
     */
    public boolean processProperty(String name, String value, int actionType)
    {
        if(name.equals("client_access_debug"))
        {
            // Removing the property turns debug off whatever the value is.
            debugClientAccess = (actionType != 3 && "true".equalsIgnoreCase(value));
            return true;
        }

        int listId;
        if((listId = listNameToType(name)) == NONE)
            return false;

        boolean hasModified = false;

        switch(actionType)
        {
            case 1: // add
                hasModified = addToList(value, listId);
                break;
            // Modify is the same as add, since put replaces the entry stored under the same
            // trimmed value.
            case 2: // modify
                hasModified = addToList(value, listId);
                break;
            case 3: // remove
                hasModified = removeFromList(value, listId);
                break;
        }

        if(hasModified)
            modTime = System.currentTimeMillis();

        return hasModified;
    }

    void resetModTime()
    {
        modTime = 0;
    }

    int listNameToType(String propName)
    {
        if(propName.equals("client_whitelist"))
            return WHITE;
        if(propName.equals("client_blacklist"))
            return BLACK;
        if(propName.equals("client_graylist"))
            return GRAY;
        return NONE;
    }

    static String listTypeToName(int id)
    {
        switch(id)
        {
            case WHITE:
                return "whitelist";
            case BLACK:
                return "blacklist";
            case GRAY:
                return "graylist";
            default:
                return "?";
        }
    }

    /**
     * Adds to a list per type id.
     *
     * param value the entry to be added to the list
     * param id  list type: BLACK, GRAY or WHITE constant
     * return boolean telling if value was added to the list.
     */
    private boolean addToList(String value, int id)
    {
        Hashtable<String, ListEntry> list = getList(id);
        if(list == null)
            return false;

        ListEntry e = new ListEntry(value, id);
        if(!e.valid)
            return false;

        list.put(e.value, e);

        return true;
    }

    private boolean removeFromList(String value, int id)
    {
        if(value == null || value.trim().length() == 0)
            return false;

        Hashtable<String, ListEntry> list;

        // Nothing removed returns false, so processProperty leaves modTime unchanged.
        if((list = getList(id)) == null || list.remove(value) == null)
            return false;

        return true;
    }

    /**
     * Finds the client address in the access lists. Host name lookups are only
     * done when a list holds entries other than IP addresses, and the check
     * exits as soon as a BLACK entry is found.
     *
     * param ia clientAddr.
     * return the most restrictive list type matched: BLACK, GRAY, WHITE, or NONE.
     */
    public int findInLists(InetAddress ia)
    {
        // With no lists loaded the result is NONE, even for a null address.
        if(!hasAnyList())
            return NONE;

        if(ia == null)
            return BLACK; // unknown clients are denied

        int denied = NONE;
        String ipAddr = ia.getHostAddress();

        // Check access list raw entries - no reverse lookups
        denied = findInLists(ipAddr);

        // A loopback client also matches an entry written as "localhost".
        if("127.0.0.1".equals(ipAddr))
            denied = Math.max(findInLists("localhost"), denied);

        if(denied == BLACK)
            return BLACK;

        // With only IP entries, a host name could not match anything, so the reverse lookup is
        // skipped.
        if(onlyIpEntries) // save the reverse lookup until needed
            return Math.max(NONE, denied);

        int listId = NONE;
        String stationName;
        if( (stationName = getHostName(ia, true)) != null && stationName.length() > 0 && !stationName.equals(ipAddr))
        {
            // check using the host name
            if( (listId = findInLists(stationName)) == BLACK)
                return BLACK;
            denied = Math.max(listId, denied);
        }

        // check using FQDN
        if(TRY_FQDN)
        {
            String fqdn;
            if( (fqdn = ia.getCanonicalHostName()) != null && !fqdn.equals(stationName))
            {
                denied = Math.max(findInLists(fqdn), denied);
            }
        }

        return Math.max(listId, denied);
    }

    public static String getHostName(InetAddress ia, boolean ok2DnsLookup)
    {
        String inAddr;
        if( (inAddr = ia.getHostAddress()) == null)
            return null;

        // The cache is keyed by address text and only grows; no entry is ever removed here.
        String name = hostNameCache.get(inAddr);
        if(name == null && ok2DnsLookup)
        {
            // Note: InetAddress.getHostName() may return a host name that differs from
            // what the client uses, e.g. with a default search domain appended.
            if( (name = ia.getHostName()) != null)
                hostNameCache.put(inAddr, name);
        }
        return name;
    }

    public int findInLists(String hostname)
    {
        if(hostname == null || hostname.length() == 0)
            return NONE;

        // Lists are searched from most to least restrictive, so the first hit is already the
        // strictest result.
        if(findInList(hostname, blackList))
            return BLACK;

        if(findInList(hostname, grayList))
            return GRAY;

        if(findInList(hostname, whiteList))
            return WHITE;

        return NONE;
    }

    private boolean findInList(String clientHostName, Hashtable<String, ListEntry> list)
    {
        if(list.size() == 0)
            return false;

        GmsEnumerator enmr = new GmsEnumerator(list.elements());

        while(enmr.hasMoreElements())
        {
            ListEntry entry = (ListEntry)enmr.nextElement();
            if(entry.matches(clientHostName))
                return true;
        }
        return false;
    }

    /**
     * Returns the list for the type passed in.
     * @param listType  BLACK, GRAY or WHITE constant
     * @return the list, or null for an unknown type.
     */
    private Hashtable<String, ListEntry> getList(int listType)
    {
        switch(listType)
        {
            case WHITE:
                return whiteList;

            case BLACK:
                return blackList;

            case GRAY:
                return grayList;

            default:
                return null;
        }
    }

    public boolean hasList(int listType)
    {
        Hashtable<String, ListEntry> list = getList(listType);

        if(list != null)
            if(!list.isEmpty())
                return true;

        return false;
    }

    public boolean hasAnyList()
    {
        if(whiteList.isEmpty() && blackList.isEmpty() && grayList.isEmpty())
            return false;

        return true;
    }

    //-------------------------------------------------------------------------

    private static int iaToInt(InetAddress ia)
    {
        if(ia == null)
            return -1;

        byte b[] = ia.getAddress();
        return( ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff));
    }

    /** Returns the IPv4 address as an unsigned value, or -1 if it cannot be resolved. */
    private static long ipToLong(String ipaddr)
    {
        try
        {
            return iaToInt(InetAddress.getByName(ipaddr.trim())) & 0xffffffffL;
        }
        catch(Exception ex)
        {
            // Every masked address lies in 0 to 4294967295, so -1 cannot be confused with a real
            // address.
            return -1;
        }
    }

    private static Pattern wildToRegEx(String wild)
    {
        if(wild.length() == 0)
            return null;

        StringBuilder re = new StringBuilder();

        // With \A and \z the pattern must cover the whole name. For example, "*.LAB" becomes
        // \A.*\.LAB\z.
        re.append("\\A");

        for(int i = 0; i < wild.length(); ++i)
        {
            // non-alphanumeric characters are escaped so they match literally
            char c = wild.charAt(i);

            if(c == '*')
                re.append(".*");
            else
            {
                // Only non-alphanumerics are escaped, because a backslash before a letter or digit
                // would turn it into a regex construct such as \d.
                if (!Character.isLetterOrDigit(c))
                {
                    re.append('\\');
                }
                re.append(c);
            }
        }

        re.append("\\z");
        String regex = re.toString();

        try
        {
            return Pattern.compile(regex);
        }
        catch(Exception ex)
        {
            System.out.println("Error converting hostname " + wild + " to regex: " + ex);
        }

        return null;
    }

    public void print(PrintWriter pw)
    {
        if(!hasAnyList())
            return;

        for(ListEntry entry:whiteList.values())
        {
            pw.print("client_whitelist ");
            pw.println(entry.value);
        }

        for(ListEntry entry:blackList.values())
        {
            pw.print("client_blacklist ");
            pw.println(entry.value);
        }

        for(ListEntry entry:grayList.values())
        {
            pw.print("client_graylist ");
            pw.println(entry.value);
        }

    }

    //-------------------------------------------------------------------------

    /** Holder for an individual access list entry */
    private class ListEntry
    {
        private String value;
        private boolean valid;
        private int listType;
        private String exactName = null;
        private Pattern wildcardPattern = null;

        // Inclusive IP range from dash notation, e.g., 10.0.0.1-10.0.0.20
        private long rangeStart = -1;
        private long rangeEnd = -1;

        private ListEntry(String vStr, int listType)
        {
            this.listType = listType;

            if(vStr == null)
                return;

            value = vStr.trim();

            if(value.length() == 0)
                return;

            valid = true;
            // Every valid entry also matches its own text exactly, including range and wildcard
            // entries.
            exactName = value;

            if("localhost".equals(value))
                return;

            String[] parts;
            // IP addr dashed range notation, e.g., 10.0.0.1-10.0.0.20
            if(value.contains(".") && value.contains("-") && !value.contains(":") && (parts = value.split("-")).length == 2
            && ipPattern.matcher(parts[0].trim()).matches() && ipPattern.matcher(parts[1].trim()).matches())
            {
                rangeStart = ipToLong(parts[0]);
                rangeEnd = ipToLong(parts[1]);
                // If either end fails to convert, the entry falls through and is handled as a
                // plain name. A range whose start is above its end never matches by range.
                if(rangeStart != -1 && rangeEnd != -1)
                    return;
            }

            // Range and localhost entries return before this check, so they leave onlyIpEntries
            // true. No code here sets it back to true, so one name entry keeps reverse lookups on
            // from then on.
            if(onlyIpEntries && !ipWildPattern.matcher(value).matches())
                onlyIpEntries = false;

            if(value.contains("*")) // upper case; matches() upper-cases the client name too
                wildcardPattern = wildToRegEx(value.toUpperCase());
        }

        /**
         * Determines if the client host name is a specific match or matches a wildcard pattern.
         *
         * @param clientHost Name of the client host to try.
         * @return true if is an exact match or a pattern matched by the client host name, false if not.
         */
        boolean matches(String clientHost)
        {
            if(!valid || clientHost == null)
                return false;

            clientHost = clientHost.trim();

            boolean ret = false;

            // The pattern was built in upper case, so this comparison ignores case.
            if(wildcardPattern != null)
                ret = wildcardPattern.matcher(clientHost.toUpperCase()).matches();

            // Only a dotted-quad client string is tried against the range, so a host name never
            // reaches InetAddress.getByName in ipToLong and never starts a DNS lookup here.
            if(!ret && rangeStart != -1 && rangeEnd != -1 && ipPattern.matcher(clientHost).matches())
            {
                long clNum = ipToLong(clientHost);
                ret = (clNum != -1) && rangeStart <= clNum && clNum <= rangeEnd;
            }

            if(!ret)
                // exact name, case-insensitive
                ret = clientHost.equalsIgnoreCase(exactName);

            if(debugClientAccess)
            {
                StringBuilder debugStr = new StringBuilder(100);
                debugStr.append("comparing client ");
                debugStr.append(clientHost);
                debugStr.append(" to ");
                debugStr.append(listTypeToName(listType));
                debugStr.append(" entry ");
                debugStr.append(value);
                debugStr.append(ret ? ": MATCH" : ": no match");
                System.out.println(debugStr);
            }
            return ret;
        }
    }
}
