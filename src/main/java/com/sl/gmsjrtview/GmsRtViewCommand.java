/*
 * Carries a view command string and runs the actions such commands name: HTTP requests, email,
 * browser and audio playback, system processes, SNMP traps and role changes. An instance takes the
 * raw command, moves any embedded data-server section into serverName, and can put it back with
 * combineCommandStringAndServerName. The static exec and play methods each build a
 * GmsRtViewCommandStatus with status -1 and set it to 0 only after the action has been started.
 * Relative file names and URLs are resolved against the run panel's path through getRunPanel and
 * getOwnerPath, and in an applet against the applet code base. Email is checked by
 * checkAttachments before sendMessage builds and sends it with JavaMail.
 */
package com.sl.gmsjrtview;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsPanelType;
import com.sl.gmsjrun.GmsRunPanel;

import edu.stanford.ejalbert.BrowserLauncher;

import java.applet.AudioClip;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class GmsRtViewCommand
{
    /**
     * The command is parsed at once, so commandString and serverName are ready before any other
     * call.
     */
    public GmsRtViewCommand(String command)
    {
        extractCommandStringAndServerName(command);
    }

    /**
     * Keeps the whole command when it is null or lacks either tag, and leaves serverName untouched
     * in that case. Otherwise the text between the tags becomes serverName, and the rest is kept
     * as the part before the start tag joined to the trimmed part after the end tag. For example,
     * "x <_rtvDsrv> s1 </_rtvDsrv> y" gives commandString "x y" and serverName "s1", after
     * stripQuotes.
     */
    private void extractCommandStringAndServerName(String command)
    {
        commandString = command;
        if(command == null)
            return;
        int i = command.indexOf("<_rtvDsrv>");
        if(i < 0)
            return;
        // The end tag is searched from the start tag's position, so an end tag that appears before
        // the start tag is not matched.
        int j = command.indexOf("</_rtvDsrv>", i);
        if(j < 0)
            return;
        serverName = GmsRtNode.stripQuotes(command.substring(i + "<_rtvDsrv>".length(), j).trim());
        // A blank name between the tags is kept as null, so combineCommandStringAndServerName adds
        // no tag pair for it.
        if(serverName.length() == 0)
            serverName = null;
        StringBuilder stringbuilder = new StringBuilder(command.length());
        stringbuilder.append(command.substring(0, i));
        stringbuilder.append(command.substring(j + "</_rtvDsrv>".length()).trim());
        commandString = stringbuilder.toString();
    }

    /**
     * Reverses the extraction by appending " <_rtvDsrv> name </_rtvDsrv>" to the command. It
     * returns the command unchanged when the command or server name is null or empty.
     */
    public String combineCommandStringAndServerName()
    {
        if(commandString == null || commandString.length() == 0)
            return commandString;
        if(serverName == null || serverName.length() == 0 || serverName.equals(""))
            return commandString;
        // The capacity is only an estimate that covers both tags and the spaces around them. The
        // builder grows if it is exceeded.
        StringBuilder stringbuilder = new StringBuilder(commandString.length() + serverName.length() + "<_rtvDsrv>".length() * 2 + 10);
        stringbuilder.append(commandString);
        stringbuilder.append(" ");
        stringbuilder.append("<_rtvDsrv>");
        stringbuilder.append(" ");
        stringbuilder.append(serverName);
        stringbuilder.append(" ");
        stringbuilder.append("</_rtvDsrv>");
        return stringbuilder.toString();
    }

    public GmsRtObject getRtObject()
    {
        return rtobj;
    }

    /**
     * Finds the run panel that holds rtobj and casts it to the view panel type. It returns null
     * when no object is set.
     */
    public GmsRtViewPanel getRtViewPanel()
    {
        if(rtobj == null)
            return null;
        GmsPanelType gmspaneltype = rtobj.getPanel();
        GmsRunPanel gmsrunpanel = GmsRunPanel.getRunPanelFromPanel(gmspaneltype);
        return (GmsRtViewPanel)gmsrunpanel;
    }

    /**
     * Sends a GET-style request to the URL and discards the response. Success means only that the
     * connection opened and its input stream could be obtained. Relative URLs first get the data
     * source's xmlSourcePrefix and, in an applet, the code base.
     */
    static GmsRtViewCommandStatus execUrlCmd(String urlString, GmsRtViewAppManager gmsrtviewappmanager)
    {
        GmsRtViewCommandStatus gmsrtviewcommandstatus = new GmsRtViewCommandStatus();
        gmsrtviewcommandstatus.status = -1;
        if(!urlString.startsWith("http"))
        {
            String prefix = gmsrtviewappmanager.xmlDs.xmlSourcePrefix;
            if(prefix != null)
                urlString = prefix + urlString;
            // The code base is added only when the prefix did not already make the URL absolute.
            if(!urlString.startsWith("http") && GMS.isApplet())
                urlString = GMS.getOwnerApplet().getCodeBase() + urlString;
        }
        try
        {
            URL url = new URL(urlString);
            try
            {
                URLConnection urlconnection = url.openConnection();
                String sessionId = GMS.getSessionId();
                // The session id is sent as a Cookie header so the server links the request to the
                // current session.
                if(sessionId != null)
                    urlconnection.setRequestProperty("Cookie", sessionId);
                // The stream is opened only to make the request happen, then closed at once. For
                // HTTP connections, getInputStream throws on error status codes, so those end up
                // in the catch with status still -1.
                InputStream inputstream = urlconnection.getInputStream();
                inputstream.close();
            }
            catch(Exception exception1)
            {
                gmsrtviewcommandstatus.message = exception1.toString();
                return gmsrtviewcommandstatus;
            }
        }
        catch(MalformedURLException malformedurlexception)
        {
            gmsrtviewcommandstatus.message = malformedurlexception.toString();
            return gmsrtviewcommandstatus;
        }
        // Both failure paths return early, so reaching this point means the request completed.
        gmsrtviewcommandstatus.status = 0;
        gmsrtviewcommandstatus.message = null;
        return gmsrtviewcommandstatus;
    }

    /**
     * The first token of the command is read and dropped. At least one further token is required,
     * or a resource-string argument error is returned. The remaining tokens fill the fields by
     * position. For example, "email mh a@x b@y Hi text - - - 25" gives host mh, from a@x, to b@y,
     * subject Hi, body text, attachments, user and password empty, and port 25.
     */
    static GmsRtViewCommandStatus execEmailCmd(String command, GmsRtViewAppManager gmsrtviewappmanager, GmsRtObject gmsrtobject)
    {
        GmsRtViewCommandStatus gmsrtviewcommandstatus = new GmsRtViewCommandStatus();
        gmsrtviewcommandstatus.status = -1;
        String host = "";
        String user = "";
        String password = "";
        String from = "";
        String to = "";
        String subject = "";
        String body = "";
        String attachments = "";
        String port = "";
        // The tokenizer and nextString come from GmsRtViewDs, so quoting and token rules are
        // theirs.
        StringTokenizer stringtokenizer = GmsRtViewDs.makeTokenizer(command);
        String token;
        if(stringtokenizer.hasMoreTokens())
            token = GmsRtViewDs.nextString(stringtokenizer);
        else
        {
            gmsrtviewcommandstatus.message = gmsrtviewappmanager.getResourceString("msg_EMAIL_ArgumentsError");
            return gmsrtviewcommandstatus;
        }
        if(stringtokenizer.hasMoreTokens())
        {
            // Arguments in order: host, from, to, subject, body, attachments, user, password, port ("-" means empty)
            int i = 0;
            do
            {
                token = GmsRtViewDs.nextString(stringtokenizer);
                // A "-" placeholder becomes an empty string before it is assigned, so each
                // positional argument can be left blank. Tokens past the ninth argument fall
                // outside the switch and are ignored.
                if(token != null && token.equals("-"))
                    token = "";
                switch(i)
                {
                case 0:
                    host = token;
                    break;

                case 1:
                    from = token;
                    break;

                case 2:
                    to = token;
                    break;

                case 3:
                    subject = token;
                    break;

                case 4:
                    body = token;
                    break;

                case 5:
                    attachments = token;
                    break;

                case 6:
                    user = token;
                    break;

                case 7:
                    // The password token is passed through the app manager's tpy9rced before use.
                    // A "-" placeholder reaches it as an empty string.
                    password = gmsrtviewappmanager.tpy9rced(token);
                    break;

                case 8:
                    port = token;
                    break;
                }
                i++;
            } while(stringtokenizer.hasMoreTokens());
        } else
        {
            gmsrtviewcommandstatus.message = gmsrtviewappmanager.getResourceString("msg_EMAIL_ArgumentsError");
            return gmsrtviewcommandstatus;
        }
        // The trace leaves out the user and password.
        if(gmsrtviewappmanager.cmdTraceFlag)
            System.out.println("execute email: host=" + host + " port=" + port + " from=" + from + " to=" + to + " subject=" + subject);
        // Attachments are checked before any mail session is built, so a missing file stops the
        // send with a message naming that file.
        String attachmentError = checkAttachments(gmsrtviewappmanager, attachments, gmsrtobject);
        if(attachmentError != null && attachmentError.length() > 0)
        {
            gmsrtviewcommandstatus.status = -1;
            gmsrtviewcommandstatus.message = attachmentError;
        } else
        {
            // An empty or null reply from sendMessage means success. Any text is prefixed with the
            // start-error resource and reported as a failure.
            String sendError = sendMessage(gmsrtviewappmanager, host, port, user, password, from, to, subject, body, attachments, gmsrtobject);
            if(sendError != null && sendError.length() > 0)
            {
                gmsrtviewcommandstatus.status = -1;
                String startError = gmsrtviewappmanager.getResourceString("msg_EMAIL_StartError");
                gmsrtviewcommandstatus.message = startError + sendError;
            } else
            {
                gmsrtviewcommandstatus.status = 0;
                gmsrtviewcommandstatus.message = null;
            }
        }
        return gmsrtviewcommandstatus;
    }

    /**
     * Shows a URL either through the applet context or, on the desktop, through BrowserLauncher.
     * When the text is not an absolute URL, it is resolved against the run panel's path. With no
     * run panel, a relative name cannot be resolved and the method reports an error.
     */
    static GmsRtViewCommandStatus browseURL(String urlString, GmsRtObject gmsrtobject, String target)
    {
        Object obj = null;
        GmsRtViewCommandStatus gmsrtviewcommandstatus = new GmsRtViewCommandStatus();
        gmsrtviewcommandstatus.status = -1;
        URL url;
        try {
			url=new URL(urlString);
		} catch (Exception e) {
			url=null;
		}
        // With a null object this falls back to the last panel that had an event, as handled in
        // getRunPanel.
        GmsRunPanel gmsrunpanel = getRunPanel(gmsrtobject);
        if(url == null && gmsrunpanel != null)
            if(GMS.isApplet())
            {
                String path = gmsrunpanel.getPath();
                URL codeBase = GMS.getOwnerApplet().getCodeBase();
                try
                {
                    // The panel path is joined directly to the name and then resolved against the
                    // code base.
                    if(path != null)
                        url = new URL(codeBase, path + urlString);
                    else
                        url = new URL(codeBase, urlString);
                }
                catch(Exception exception)
                {
                	 url=null;
                }
            } else
            {
                // On the desktop, the working directory stands in for a panel with no path. A
                // separator is added so that, for example, "/data" and "a.html" give the file URL
                // for "/data/a.html".
                String path = gmsrunpanel.getPath();
                if(path == null)
                    path = System.getProperty("user.dir");
                if(path != null)
                {
                    if(!path.endsWith(File.separator))
                        path = path + File.separator;
                    try {
						url=(new File(path + urlString)).toURI().toURL();
					} catch (Exception e) {
						url=null;
					}
                }
            }
        if(url == null)
        {
            gmsrtviewcommandstatus.message = "ERROR: Unable to show url <" + urlString + ">.";
            return gmsrtviewcommandstatus;
        }
        if(GMS.isApplet())
        {
            // Without a target frame the document opens in a new window.
            String frame = "_blank";
            if(target != null && target.length() != 0)
                frame = target;
            try
            {
                GMS.getOwnerApplet().getAppletContext().showDocument(url, frame);
            }
            catch(Exception exception2)
            {
                gmsrtviewcommandstatus.message = "ERROR: Unable to show url <" + urlString + ">.";
                return gmsrtviewcommandstatus;
            }
        } else
        {
            try
            {
                BrowserLauncher browserlauncher = new BrowserLauncher(null);
                browserlauncher.openURLinBrowser(url.toExternalForm());	// runs the launcher in its own thread
            }
            catch(Exception exception1)
            {
                gmsrtviewcommandstatus.message = "ERROR: Unable to show url <" + urlString + ">.";
                return gmsrtviewcommandstatus;
            }
        }
        gmsrtviewcommandstatus.status = 0;
        return gmsrtviewcommandstatus;
    }

    /**
     * Plays a sound file. In an applet it is looked up first as a class-loader resource, then
     * under the code base plus the panel path, and is played through AudioClip. On the desktop the
     * URL is built and playback is handed to the UI's playSoundFile, whose boolean result decides
     * the status.
     */
    static GmsRtViewCommandStatus playAudio(String fileName, GmsRtViewUIInt gmsrtviewuiint, GmsRtObject gmsrtobject)
    {
        Object obj = null;
        GmsRtViewCommandStatus gmsrtviewcommandstatus = new GmsRtViewCommandStatus();
        gmsrtviewcommandstatus.status = -1;
        AudioClip audioclip = null;
        GmsRunPanel gmsrunpanel = getRunPanel(gmsrtobject);
        URL url;
        if(GMS.isApplet())
        {
            URL codeBase = GMS.getOwnerApplet().getCodeBase();
            try
            {
                url = GMS.getOwnerApplet().getClass().getClassLoader().getResource(fileName);
                // This second lookup is done only when the resource lookup failed and a run panel
                // exists.
                if(url == null && gmsrunpanel != null)
                    try
                    {
                        url = new URL(codeBase, gmsrunpanel.getPath() + fileName);
                    }
                    catch(Exception exception)
                    {
                    	url=null;
                    }
                if(url == null)
                {
                    gmsrtviewcommandstatus.message = "ERROR: Cannot load sound file: " + fileName;
                    return gmsrtviewcommandstatus;
                }
                // getAudioClip returns null when the clip cannot be created, and that case is
                // reported separately from a missing URL.
                audioclip = GMS.getOwnerApplet().getAudioClip(url);
                if(audioclip == null)
                {
                    gmsrtviewcommandstatus.message = "ERROR: cannot play audio file: " + fileName;
                    return gmsrtviewcommandstatus;
                }
                audioclip.play();
            }
            catch(Exception exception1)
            {
                gmsrtviewcommandstatus.message = exception1.toString();
                return gmsrtviewcommandstatus;
            }
            gmsrtviewcommandstatus.status = 0;
            return gmsrtviewcommandstatus;
        }
        // From here on the code runs only outside an applet, because the applet branch always
        // returns.
        url = null;
        if(gmsrunpanel != null)
            try
            {
                // The panel path is used as a base URL under standard resolution. A path ending in
                // "/" keeps its last directory, so "file:/a/b/" with "x.wav" gives
                // "file:/a/b/x.wav". An absolute URL in fileName replaces the base entirely.
                url = new URL(new URL("file:" + gmsrunpanel.getPath()), fileName);
            }
            catch(Exception exception3)
            {
            	url=null;
            }
        else
            try
            {
                // With no panel, the name is resolved against the current directory.
                url = new URL((new File(".")).toURL(), fileName);
            }
            catch(Exception exception2)
            {
            	url=null;
            }
        if(url == null)
        {
            gmsrtviewcommandstatus.message = "ERROR: Cannot load sound file: " + fileName;
            return gmsrtviewcommandstatus;
        }
        if(!gmsrtviewuiint.playSoundFile(url))
        {
            gmsrtviewcommandstatus.message = "ERROR: cannot play audio file: " + fileName;
            return gmsrtviewcommandstatus;
        } else
        {
            gmsrtviewcommandstatus.status = 0;
            return gmsrtviewcommandstatus;
        }
    }

    /**
     * Starts an operating-system process and returns without waiting for it, so status 0 means the
     * process was launched, not that it succeeded. Applets and empty commands are refused.
     */
    static GmsRtViewCommandStatus execSysCmd(String command, GmsRtViewAppManager gmsrtviewappmanager)
    {
        GmsRtViewCommandStatus gmsrtviewcommandstatus = new GmsRtViewCommandStatus();
        gmsrtviewcommandstatus.status = -1;
        if(GMS.isApplet())
        {
            gmsrtviewcommandstatus.message = "ERROR: System commands cannot be executed from an applet.";
            return gmsrtviewcommandstatus;
        }
        if(command == null || command.length() == 0)
        {
            gmsrtviewcommandstatus.message = "Empty command string";
            return gmsrtviewcommandstatus;
        }
        // Only the first occurrence of one home token is replaced. "%RTV_HOME%" is tried first,
        // and "$RTV_HOME" is tried only when the first is absent. With rtvHome "/opt/rtv", "run
        // %RTV_HOME%/bin/x" becomes "run /opt/rtv/bin/x".
        String homeToken = "%RTV_HOME%";
        int i = command.indexOf(homeToken);
        if(i < 0)
        {
            homeToken = "$RTV_HOME";
            i = command.indexOf(homeToken);
        }
        if(i > -1)
            command = command.substring(0, i) + gmsrtviewappmanager.rtvHome + command.substring(i + homeToken.length());
        try
        {
            // log4jActive is static and is only ever set to true here. From then on, every
            // PipeThread also copies its output to RTVLog.
            if(gmsrtviewappmanager.useLog4j && gmsrtviewappmanager.loggerInitialized)
                log4jActive = true;
            // Runtime.exec splits the string on whitespace, so arguments that contain spaces
            // cannot be passed as one argument this way.
            Process process = Runtime.getRuntime().exec(command);
            // The error and output streams are each drained by their own daemon thread. This keeps
            // the child from blocking on a full pipe and echoes its output to this process's
            // console.
            BufferedInputStream bufferedinputstream = new BufferedInputStream(process.getErrorStream());
            PipeThread pipethread = new PipeThread("CmdErr for " + command, bufferedinputstream, System.err);
            pipethread.start();
            BufferedInputStream bufferedinputstream1 = new BufferedInputStream(process.getInputStream());
            PipeThread pipethread1 = new PipeThread("CmdOut for " + command, bufferedinputstream1, System.out);
            pipethread1.start();
        }
        catch(Exception exception)
        {
            gmsrtviewcommandstatus.message = "Command failed: " + command + "\n" + exception.toString();
            return gmsrtviewcommandstatus;
        }
        gmsrtviewcommandstatus.status = 0;
        gmsrtviewcommandstatus.message = null;
        return gmsrtviewcommandstatus;
    }

    /**
     * Parses "version host port community oid trapType [specific]" and sends an SNMP trap through
     * GmsRtViewSNMPCommand. Every token except the version goes through GmsRtNode.processSubsNQ
     * first. For example, "2 h 162 - .1.3.6.1 6 5" sends a version-2 trap to h:162 with an empty
     * community, trap type 6 and specific type 5.
     */
    static GmsRtViewCommandStatus execSNMPCmd(String command, GmsRtObject gmsrtobject)
    {
        GmsRtViewCommandStatus gmsrtviewcommandstatus = new GmsRtViewCommandStatus();
        gmsrtviewcommandstatus.status = -1;
        if(command == null || command.length() == 0)
        {
            gmsrtviewcommandstatus.message = "Empty command string";
            return gmsrtviewcommandstatus;
        }
        String versionToken = "";
        String host = "";
        String portToken = "";
        String community = "";
        int port = -1;
        int specificType = 0;
        StringTokenizer stringtokenizer = new StringTokenizer(command);
        // The generic error is set in advance, so every early return below carries it without
        // setting it again.
        gmsrtviewcommandstatus.message = "SNMP command incomplete or invalid";
        if (stringtokenizer.hasMoreTokens()) {
			versionToken = stringtokenizer.nextToken();
			// The version is parsed without a catch, so a non-numeric value throws
			// NumberFormatException out of this method.
			int version = Integer.valueOf(versionToken).intValue();
			if (stringtokenizer.hasMoreTokens()) {
				host = stringtokenizer.nextToken();
				host = GmsRtNode.processSubsNQ(host, gmsrtobject);
				if (stringtokenizer.hasMoreTokens()) {
					portToken = stringtokenizer.nextToken();
					portToken = GmsRtNode.processSubsNQ(portToken, gmsrtobject);
					try {
						port = (new Integer(portToken)).intValue();
					} catch (NumberFormatException numberformatexception) {
					}
				}
				// A missing or non-numeric port leaves -1 here and ends parsing.
				if (port == -1)
					return gmsrtviewcommandstatus;
				if (stringtokenizer.hasMoreTokens()) {
					community = stringtokenizer.nextToken();
					community = GmsRtNode.processSubsNQ(community, gmsrtobject);
					// "-" stands for an empty community string.
					if (community.equals("-"))
						community = "";
					String oid;
					if (stringtokenizer.hasMoreTokens()) {
						oid = stringtokenizer.nextToken();
						oid = GmsRtNode.processSubsNQ(oid, gmsrtobject);
						// dotted numeric OID, optionally with a leading dot
						if (!Pattern.matches("^\\.?(\\d+\\.)+\\d+$", oid))
							return gmsrtviewcommandstatus;
						String trapTypeToken;
						String specificToken;
						if (stringtokenizer.hasMoreTokens()) {
							trapTypeToken = stringtokenizer.nextToken();
							trapTypeToken = GmsRtNode.processSubsNQ(trapTypeToken, gmsrtobject);
							int trapType;
							try {
								trapType = (new Integer(trapTypeToken)).intValue();
							} catch (NumberFormatException numberformatexception2) {
								return gmsrtviewcommandstatus;
							}
							// A specific type is read only for trap type 6. For any other type, or
							// when no token follows, specificType stays 0. A "-" specific token
							// becomes empty, fails to parse, and aborts.
							if (trapType == 6 && stringtokenizer.hasMoreTokens()) {
								specificToken = stringtokenizer.nextToken();
								specificToken = GmsRtNode.processSubsNQ(specificToken, gmsrtobject);
								if (specificToken.equals("-"))
									specificToken = "";
								try {
									specificType = (new Integer(specificToken)).intValue();
								} catch (NumberFormatException numberformatexception1) {
									return gmsrtviewcommandstatus;
								}
							}
							String className;
							try {
								// The SNMP class is created by name, so when its classes cannot be
								// loaded the caller gets a "Class ... not found" status instead of
								// an error from this class.
								className = "com.sl.gmsjrtview.GmsRtViewSNMPCommand";
								GmsRtViewSNMPCommand gmsrtviewsnmpcommand = (GmsRtViewSNMPCommand) GMS
										.newObjectByClassName(className);
								return gmsrtviewsnmpcommand.sendTrap(version, host, port, community, oid, trapType, specificType, command);
							} catch (ClassNotFoundException classnotfoundexception) {
								gmsrtviewcommandstatus.message = "Class "
										+ classnotfoundexception.getMessage() + " not found.";
								return gmsrtviewcommandstatus;
							} catch (NoClassDefFoundError noclassdeffounderror) {
								gmsrtviewcommandstatus.message = "Class "
										+ noclassdeffounderror.getMessage() + " not found.";
								return gmsrtviewcommandstatus;
							}
						} else {
							return gmsrtviewcommandstatus;
						}
					} else {
						return gmsrtviewcommandstatus;
					}
				} else {
					return gmsrtviewcommandstatus;
				}
			} else {
				return gmsrtviewcommandstatus;
			}
		}else {
			return gmsrtviewcommandstatus;
		}
    }

    /**
     * Reads "role=" and "file=" entries from commandArg separated by ';' and asks the app manager
     * to switch to that role. "role=admin; file=r.xml" gives role "admin" and file "r.xml". A
     * repeated key keeps its last value, and entries with other prefixes are ignored.
     */
    static GmsRtViewCommandStatus execChangeRole(GmsRtViewCommand gmsrtviewcommand, GmsRtViewAppManager gmsrtviewappmanager)
    {
        String role = null;
        String file = null;
        // String.valueOf turns a null commandArg into "null", which matches neither prefix and so
        // yields "no role specified".
        String parts[] = String.valueOf(gmsrtviewcommand.commandArg).split(";");
        String entries[] = parts;
        int i = entries.length;
        for(int j = 0; j < i; j++)
        {
            String part = entries[j];
            part = part.trim();
            if(part.startsWith("role="))
                role = part.substring(5);
            else
            if(part.startsWith("file="))
                file = part.substring(5);
        }

        GmsRtViewCommandStatus gmsrtviewcommandstatus = new GmsRtViewCommandStatus();
        // The success path does not assign status, so it keeps the status object's default value.
        if(role == null)
        {
            gmsrtviewcommandstatus.status = -1;
            gmsrtviewcommandstatus.message = "no role specified";
        } else
        if(!gmsrtviewappmanager.changeRole(role, file))
        {
            gmsrtviewcommandstatus.status = -1;
            gmsrtviewcommandstatus.message = "invalid role: " + role;
        }
        return gmsrtviewcommandstatus;
    }

    /**
     * Resolves the run panel for an object, or for the last panel that saw an event when the
     * object is null. It returns null when neither gives a panel.
     */
    static GmsRunPanel getRunPanel(GmsRtObject gmsrtobject)
    {
        GmsPanelType gmspaneltype = null;
        GmsRunPanel gmsrunpanel = null;
        if(gmsrtobject != null)
            gmspaneltype = gmsrtobject.getPanel();
        else
            gmspaneltype = GmsRunPanel.getLastEventPanel();
        if(gmspaneltype != null)
            gmsrunpanel = GmsRunPanel.getRunPanelFromPanel(gmspaneltype);
        return gmsrunpanel;
    }

    public static final String CMD_DATASERVER_START_TAG = "<_rtvDsrv>";
    public static final String CMD_DATASERVER_END_TAG = "</_rtvDsrv>";
    /**
     * Set by the constructor to the command with any data-server section removed.
     */
    public String commandString;
    /**
     * Null when the command carries no data-server section or the section is blank.
     */
    public String serverName;
    public int batchNum;
    public boolean batchEnd;
    /**
     * Read by execChangeRole as its "role=...;file=..." argument.
     */
    public Object commandArg = null;
    public String user = null;
    public String pwd = null;
    /**
     * Read by getRtObject and getRtViewPanel.
     */
    public GmsRtObject rtobj = null;
    public Object alertTable = null;
    private static boolean log4jActive = false;

    /**
     * Gives the email debug flag declared at the end of the class its initial value. That flag
     * turns on JavaMail session debugging and attachment diagnostics.
     */
    static 
    {
        rtvEmailDebug = false;
    }

    /**
     * Copies one process stream to another on a named daemon thread, so a leftover thread does not
     * keep the JVM alive.
     */
    static class PipeThread extends Thread
    {

        public void run()
        {
            pipe(input, output);
        }

        /**
         * Reads in 8192-byte chunks until end of stream. Each chunk goes to the output, and while
         * log4jActive is set it is also decoded as UTF-8 and logged. Any exception ends the copy
         * silently.
         */
        private void pipe(InputStream inputstream, OutputStream outputstream)
        {
            try
            {
                byte buffer[] = new byte[8192];
                do
                {
                    int count = inputstream.read(buffer);
                    if(count < 0)
                        return;
                    if(count > 0)
                    {
                        if(log4jActive)
                        {
                            String text = new String(buffer, 0, count, encoding);
                            RTVLog.log(text);
                        }
                        outputstream.write(buffer, 0, count);
                    }
                } while(true);
            }
            catch(Exception exception) { }
        }

        public PipeThread(String name, InputStream inputstream, OutputStream outputstream)
        {
            super(name);
            setDaemon(true);
            input = inputstream;
            output = outputstream;
        }

        InputStream input;
        OutputStream output;
        final String encoding = "UTF-8";
    }


    /**
     * Builds and sends one message and returns an empty string on success or a localized error
     * text on failure. SMTP authentication is used only when both user and password are non-empty.
     * Giving just one of them returns an error without sending.
     */
    protected static String sendMessage(GmsRtViewAppManager gmsrtviewappmanager, String host, String port, String user, String password, String from, 
            String to, String subject, String body, String attachments, GmsRtObject gmsrtobject)
    {
        // Hands the captured user name and password to JavaMail when the server asks for
        // authentication.
        class SMTPAuthenticator extends Authenticator
        {

            public PasswordAuthentication getPasswordAuthentication()
            {
                return new PasswordAuthentication(user, password);
            }

            private String user;
            private String password;

            public SMTPAuthenticator(String userName, String userPassword)
            {
                user = "";
                password = "";
                user = userName;
                password = userPassword;
            }
        }


        // Holds any port-parse error. That text is returned even after a successful send, so the
        // caller then reports a failure.
        String result = "";
        Object obj = null;
        Object obj1 = null;
        Object obj2 = null;
        Object obj3 = null;
        String cc;
        String bcc;
        cc = null;
        bcc = null;
        SMTPAuthenticator smtpauthenticator;
        try
        {
            smtpauthenticator = null;
            if(user == null)
                user = "";
            if(password == null)
                password = "";
            Properties properties = new Properties();
            if(host != null && properties != null)
            {
                properties.put("mail.smtp.host", host);
                // STARTTLS is turned on for this one host name only. Other hosts get no TLS
                // property.
                if("smtp.gmail.com".equals(host))
                    properties.put("mail.smtp.starttls.enable", "true");
                if(user.length() > 0 && password.length() > 0)
                {
                    properties.put("mail.smtp.auth", "true");
                    smtpauthenticator = new SMTPAuthenticator(user, password);
                }
            }
            // The port property is set only for a non-empty, non-zero numeric value. "0" or text
            // that is not a number leaves the session default in place.
            if(port != null && properties != null)
            {
                Integer integer = Integer.valueOf(0);
                if(port.length() > 0)
                {
                    int i;
                    try
                    {
                        i = Integer.parseInt(port);
                        integer = Integer.valueOf(i);
                    }
                    catch(NumberFormatException numberformatexception)
                    {
                        String prefix = gmsrtviewappmanager.getResourceString("msg_EMAIL_GeneralError");
                        result = prefix + numberformatexception.getMessage();
                    }
                    if(integer.intValue() != 0)
                        properties.put("mail.smtp.port", port);
                }
            }
            // A missing authenticator with exactly one credential present is treated as an input
            // error. Both empty means sending without authentication.
            if(smtpauthenticator == null)
            {
                if(user.length() > 0 && password.length() == 0)
                {
                    String error = "";
                    error = gmsrtviewappmanager.getResourceString("msg_EMAIL_PasswordError");
                    String reply = error;
                    return reply;
                }
                if(password.length() > 0 && user.length() == 0)
                {
                    String error = "";
                    error = gmsrtviewappmanager.getResourceString("msg_EMAIL_UserError");
                    String reply = error;
                    return reply;
                }
            }
            // Session.getInstance creates a new session from these properties on each call, so
            // settings do not carry over between sends.
            Session session = Session.getInstance(properties, smtpauthenticator);
            if(rtvEmailDebug)
                session.setDebug(true);
            InternetAddress fromAddresses[] = new InternetAddress[1];
            InternetAddress fromAddress = null;
            // The InternetAddress constructor validates the sender, and a malformed address is
            // reported through the AddressException catch below.
            fromAddress = new InternetAddress(from);
            fromAddresses[0] = fromAddress;
            Message message = new MimeMessage(session);
            if(fromAddress != null)
                message.setFrom(fromAddress);
            else
                message.setFrom();
            // The recipient list is parsed in non-strict mode, so it may hold several
            // comma-separated addresses.
            message.setRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(to, false));
            if(cc != null)
                message.setRecipients(javax.mail.Message.RecipientType.CC, InternetAddress.parse(cc, false));
            if(bcc != null)
                message.setRecipients(javax.mail.Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
            ((MimeMessage) (message)).setSubject(subject, "UTF-8");
            // The body may contain literal "\n" sequences, which become real line breaks here.
            String text = substituteCRs(body);
            // Without attachments the body is sent as plain UTF-8 text. With attachments it
            // becomes the first part of a multipart, and the files follow.
            if(attachments == null || attachments.equals("") || attachments.equals("-"))
            {
                message.setContent(text, "text/plain; charset=UTF-8");
            } else
            {
                MimeMultipart mimemultipart = new MimeMultipart();
                MimeBodyPart mimebodypart = new MimeBodyPart();
                mimebodypart.setText(text, "UTF-8");
                mimemultipart.addBodyPart(mimebodypart);
                addAttachments(gmsrtviewappmanager, attachments, mimemultipart, gmsrtobject);
                message.setContent(mimemultipart);
            }
            message.setHeader("X-Mailer", "SL RTView Email Command");
            message.setSentDate(new Date());
            // The outer catches are ordered so that AddressException is handled before its
            // superclass MessagingException. Java requires this order, and it keeps address errors
            // under their own message.
            Transport.send(message);
            String reply = result;
            return reply;
        }
        catch(AddressException addressexception)
        {
            String prefix = gmsrtviewappmanager.getResourceString("msg_EMAIL_AddressError");
            result = prefix + addressexception.getMessage();
            String reply = result;
            return reply;
        }
        catch(SecurityException securityexception)
        {
            String prefix = gmsrtviewappmanager.getResourceString("msg_EMAIL_SecurityError");
            result = prefix + securityexception.getMessage();
            String reply = result;
            return reply;
        }
        catch(MessagingException messagingexception)
        {
            String prefix = gmsrtviewappmanager.getResourceString("msg_EMAIL_MsgingError");
            result = prefix + messagingexception.getMessage();
            String reply = result;
            return reply;
        }
        catch(IOException ioexception)
        {
            String prefix = gmsrtviewappmanager.getResourceString("msg_EMAIL_IOError");
            result = prefix + ioexception.getMessage();
            String reply = result;
            return reply;
        }
        catch(Exception exception)
        {
            String prefix = gmsrtviewappmanager.getResourceString("msg_EMAIL_GeneralError");
            result = prefix + exception.getMessage();
            String reply = result;
            return reply;
        }
        finally
        {
            smtpauthenticator = null;
        }
    }

    // Replaces each literal "\n" (backslash, n) with a newline character
    private static String substituteCRs(String s)
    {
        String converted;
        if(s == null)
            converted = "";
        else
        {
            // A null body yields an empty string. Each backslash-n pair is replaced, and i jumps
            // past both characters, so "a\\nb" becomes "a", a newline, then "b". The tail after
            // the last pair is appended afterward.
            StringBuffer stringbuffer = new StringBuffer();
            int i = 0;
            int j = -1;
            while((j = s.indexOf("\\n", i)) != -1) 
            {
                stringbuffer.append(s.substring(i, j));
                stringbuffer.append('\n');
                i = j + 2;
            }
            int k = s.length();
            if(i < k)
                stringbuffer.append(s.substring(i, k));
            String text = stringbuffer.toString();
            converted = text;
        }
        return converted;
    }

    /**
     * Adds one MIME part per attachment name, with names split on spaces and commas. Relative
     * local names are joined directly to the owner path with no separator added, so the owner path
     * "d/" and the name "x.txt" give "d/x.txt". "file:" names are reduced to their file part.
     */
    private static void addAttachments(GmsRtViewAppManager gmsrtviewappmanager, String attachments, MimeMultipart mimemultipart, GmsRtObject gmsrtobject)
        throws IOException, MessagingException
    {
        String path = null;
        String fileName = null;
        String ownerPath = getOwnerPath(gmsrtobject);
        for(StringTokenizer stringtokenizer = new StringTokenizer(attachments, " ,"); stringtokenizer.hasMoreTokens();)
        {
            String token = GmsRtViewDs.nextString(stringtokenizer);
            // An empty token stops the whole loop instead of skipping that entry.
            if(token == null || token.length() == 0)
                break;
            path = token;
            File file = new File(path);
            // The display name comes from the token as written, so "file:/a/b.txt" is shown as
            // "b.txt".
            fileName = file.getName();
            if(!ownerPath.equals("") && !path.startsWith("http") && file != null && !file.isAbsolute())
                path = ownerPath + token;
            // For "file:" tokens the owner-path prefix is discarded, because the path is taken
            // from the token itself.
            if(token.startsWith("file:"))
            {
                URLName urlname = new URLName(token);
                if(urlname == null)
                    continue;
                path = urlname.getFile();
            }
            // In an applet the path is resolved against the code base and only the URL's path part
            // is kept. A malformed result returns at once, so that attachment and any after it are
            // left out.
            if(GMS.isApplet())
            {
                java.net.URL url = null;
                java.net.URL codeBase = GMS.getOwnerApplet().getCodeBase();
                try
                {
                    url = new URL(codeBase, path);
                }
                catch(MalformedURLException malformedurlexception)
                {
                    if(rtvEmailDebug)
                        System.out.println("Attachment: " + path + " cannot be read.");
                }
                if(url == null)
                    return;
                path = url.getFile();
            }
            MimeBodyPart mimebodypart = new MimeBodyPart();
            mimebodypart.attachFile(path);
            // Only names with a character above 127 get an explicit encoded file name. A failure
            // to encode is ignored, and the part is still added.
            if(fileName != null && fileName.length() > 0)
            {
                // non-ASCII file names are MIME-encoded
                boolean ascii = true;
                for(int i = 0; ascii && i < fileName.length(); i++)
                    if(fileName.charAt(i) > 127)
                        ascii = false;

                if(!ascii)
                    try
                    {
                        mimebodypart.setFileName(MimeUtility.encodeText(fileName, "UTF-8", null));
                    }
                    catch(Throwable throwable) { }
            }
            mimemultipart.addBodyPart(mimebodypart);
        }

    }

    /**
     * Checks each attachment name with fileCanBeRead. It returns an empty string when all can be
     * read, or a message naming the first one that cannot, and stops there. An empty list passes.
     */
    private static String checkAttachments(GmsRtViewAppManager gmsrtviewappmanager, String attachments, GmsRtObject gmsrtobject)
    {
        String result = "";
        StringTokenizer stringtokenizer = new StringTokenizer(attachments, " ,");
        do
        {
            if(!stringtokenizer.hasMoreTokens())
                break;
            String fileName = GmsRtViewDs.nextString(stringtokenizer);
            // Passing true makes the check happen even inside an applet.
            boolean readable = fileCanBeRead(fileName, true, gmsrtobject);
            if(!readable)
            {
                String errorStart = gmsrtviewappmanager.getResourceString("msg_EMAIL_FileErrorStart");
                String errorFinish = gmsrtviewappmanager.getResourceString("msg_EMAIL_FileErrorFinish");
                result = errorStart + fileName + " " + errorFinish;
                break;
            }
        } while(true);
        return result;
    }
    /**
     * Recognizes only the http:, https: and ftp: prefixes. A null value counts as not a URL.
     */
    static boolean isURL(String s)
    {
        return s != null && (s.startsWith("http:") || s.startsWith("https:") || s.startsWith("ftp:"));
    }

    /**
     * Returns the run panel's path, or an empty string when there is no panel or path. Callers can
     * then compare with "" and prefix without a null check.
     */
    private static String getOwnerPath(GmsRtObject gmsrtobject)
    {
        GmsRunPanel gmsrunpanel = getRunPanel(gmsrtobject);
        if(gmsrunpanel == null || gmsrunpanel.getPath() == null)
            return "";
        else
            return gmsrunpanel.getPath();
    }

    /**
     * Returns false for null or empty names. Relative local names get the owner-path prefix first.
     * "file:" names, and all names when the owner path is a URL or the code runs in an applet, are
     * tested by opening a reader through GMS. Other names use File.canRead.
     */
    public static boolean fileCanBeRead(String fileName, boolean checkInApplet, GmsRtObject gmsrtobject)
    {
        if(fileName == null || fileName.length() == 0)
            return false;
        String ownerPath = getOwnerPath(gmsrtobject);
        File file = new File(fileName);
        if(!ownerPath.equals("") && !fileName.startsWith("http") && file != null && !file.isAbsolute())
        {
            fileName = ownerPath + fileName;
            file = new File(fileName);
        }
        boolean readable = false;
        // In an applet with checkInApplet false, the file is assumed readable without any check.
        if(GMS.isApplet() && !checkInApplet)
        {
            readable = true;
        } else
        {
            if(fileName.startsWith("file:"))
            {
                BufferedReader bufferedreader = GMS.openBufferedReader(fileName);
                if(bufferedreader == null)
                    return false;
                GMS.closeBufferedReader(bufferedreader);
                return true;
            }
            if(isURL(ownerPath) || GMS.isApplet())
            {
                BufferedReader bufferedreader1 = GMS.openBufferedReader(fileName);
                if(bufferedreader1 == null)
                    return false;
                GMS.closeBufferedReader(bufferedreader1);
                return true;
            }
            try
            {
                // An exception from canRead is printed, and readable stays false.
                readable = file.canRead();
            }
            catch(Exception exception)
            {
                System.out.println("ERROR: " + exception);
            }
        }
        return readable;
    }

    private static void logIt4(String s)
    {
    }

    /**
     * Splits the string on whitespace and URL-decodes each token after the first as UTF-8. "cmd
     * a%20b c+d" gives ["a b", "c d"]. A token that fails to decode is dropped from the list.
     */
    public static List<String> getIndividualCommands(String s)
    {
        List<String> lst = new ArrayList<String>();
        StringTokenizer st2 = new StringTokenizer(s);
        // the first token is skipped
        if(st2.hasMoreTokens())
        	st2.nextToken();
        while( st2.hasMoreTokens() )
        {
        	String url = st2.nextToken();
        	String decodedURL;
        	try {
        		decodedURL = URLDecoder.decode(url,"UTF-8");
        		lst.add( decodedURL );
        	}
        	catch (java.lang.Exception  x) {
        		logIt4("Error: "+x);
        	}
        	catch (java.lang.Error  x) {
        		logIt4("Error: "+x);
        	}
        }
        return lst;
    }
   
    /**
     * When true, the mail session prints protocol debugging and unreadable applet attachments are
     * reported on the console.
     */
    public static boolean rtvEmailDebug;
}
