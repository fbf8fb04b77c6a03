package com.sl.gmsjrtview;
import com.sl.gmsjnet.GmsNetGraph;
import com.sl.gmsjproperties.GmsRtvPropertiesUpdateListener;
import com.sl.gmsjproperties.GmsRtvPropertyHandler;
import com.sl.gmsjrt.GmsAppManager;
import com.sl.gmsjrt.GmsAppObjectArray;
import com.sl.gmsjrt.GmsJPanel;
import com.sl.gmsjrt.GmsJScrollPanel;
import com.sl.gmsjrt.GmsMessageListener;
import com.sl.gmsjrt.GmsMouseListener;
import com.sl.gmsjrt.GmsMouseMotionListener;
import com.sl.gmsjrt.GmsTabularData;
import com.sl.gmsjrt.GmsTextUtil;
import com.sl.gmsjrtvreport.GmsReportCallback;
import com.sl.gmsjrtvreport.GmsReportHelper;
import com.sl.gmsjrtvreport.GmsReportOptions;
import com.sl.gmsjrtvreport.GmsReportWriter;
import com.sl.gmsjrun.GmsRunPopupListener;
import com.sl.gmsjxml.GmsXMLUtil;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GmsRtViewAppManager extends GmsAppManager implements
    GmsRtvPropertiesUpdateListener,
    GmsRtvPropertyHandler,
    GmsMessageListener,
    GmsMouseListener,
    GmsMouseMotionListener,
    GmsReportCallback,
    GmsRunPopupListener {
   
    String optionsFileName = "OPTIONS.ini";
    String colorsFileName = "COLORS.ini";
    int optionCount;

    Vector<String> cachedNames = new Vector<String>();

    GmsRtViewDs dataSource;
    GmsRtViewXmlDs xmlDs;
    GmsRtViewCustomRtvAppManager customAppManager = null;

    boolean dateFormatSet = false;

    boolean initialized = false;
    String lastErrorMessage = null;

    private static String versionString = "Unknown Version";
    private static String dateString = "Unknown Date";
    private static boolean initDone = false;

    private String appName;
	
	private String reportDirectory = null;
	
	public boolean compactFlag = false;
	private static String lineSeparator;

   
    public void appendTableData(StringBuffer buffer, String value) {
    	String s = (value == null) ? "" : GmsXMLUtil.escapeXMLChars(value);
    	if (!compactFlag) {
    		buffer.append("\t\t");
    	}
		buffer.append("<td>");
		buffer.append(s);
		buffer.append("</td>");
    	if (!compactFlag) {
    		buffer.append(lineSeparator);
    	}
    	
    }
    
    public void appendTableData(StringBuffer buffer, int i) {
    	if (!compactFlag) {
    		buffer.append("\t\t");
    	}
		buffer.append("<td>");
		buffer.append(i);
		buffer.append("</td>");
    	if (!compactFlag) {
    		buffer.append(lineSeparator);
    	}
    }
    
    public void appendTableData(StringBuffer buffer, double d) {
    	if (!compactFlag) {
    		buffer.append("\t\t");
    	}
		buffer.append("<td>");
		buffer.append(d);
		buffer.append("</td>");
    	if (!compactFlag) {
    		buffer.append(lineSeparator);
    	}
    }
    
    public void appendTableData(StringBuffer buffer, long l) {
    	if (!compactFlag) {
    		buffer.append("\t\t");
    	}
		buffer.append("<td>");
		buffer.append(l);
		buffer.append("</td>");
    	if (!compactFlag) {
    		buffer.append(lineSeparator);
    	}
    }

    public void appendTable(StringBuffer buffer, String tableName, GmsTabularData table) {
    	appendTableBegin(buffer, tableName);
    	
    	for (int c = 0; c < table.getNumColumns(); ++c) {
    		String colName = GmsXMLUtil.escapeXMLChars(table.getColumnNames()[c]);
    		String colType;
    		int typeCode = table.getColumnTypeCodes()[c];
        	if (typeCode == 2) {
        		colType = "int";
        	} else if (typeCode == 8) {
        		colType = "double";
        	} else if (typeCode == 3) {
        		colType = "long";
        	} else if (typeCode == 4) {
        		colType = "float";
        	} else if (typeCode == 256) {
        		colType = "string";
        	} else if (typeCode == 32) {
        		colType = "boolean";
        	} else if (typeCode == 16) {
        		colType = "date";
        	} else {
        		colType = table.getColumnTypes()[c];
        	}
    		
    		appendTableColumn(buffer, colName, colType, false);
    	}
    	String[] tableData = table.getStringArray(null, true);
    	int i = 0;
    	for (int r = 0; r < table.getNumRows(); ++r) {
    		appendTableRowBegin(buffer, table.getRowNames()[r]);
	    	for (int c = 0; c < table.getNumColumns(); ++c) {
	    		appendTableData(buffer, tableData[i]);
	    		++i;
	        }
        	appendTableRowEnd(buffer);
	    }

    	appendTableEnd(buffer);

    }
	

	protected String tpy9rcne(String s) {
		return GmsTextUtil.tpy9rcne(s);
	}
	

	protected String tpy9rced(String s) {
		if (s == null || s.equals("") || s.equals("-")) {
			return null;
		} else {
			StringBuffer sb = new StringBuffer();
			// Each character is stored as a five-digit code offset by 1234
			if (s.length() % 5 == 0) {
				for (int i = 0; i < s.length(); i += 5) {
					int c = 0;
					try {
						c = Integer.valueOf(s.substring(i, i + 5));
					} catch (Exception e) {
						sb.append(s);
						return sb.toString();
					}
					c -= 1234;
					sb.append((char) c);
				}
			} else {
				sb.append(s);
			}
			return sb.toString();
		}
	}
	
	
	//----------------------------------------------------------------------------------------------
	// Reporting
	
	private Component getPanelComponent(GmsRtViewPanel rtvPanel) {
		Component comp = (Component) rtvPanel.getGmsPanel();
		if (comp instanceof GmsJScrollPanel) {
			comp = ((GmsJScrollPanel) comp).sizedPanelCopy();
		}
		return comp;
	}

	public void exportPdfDisplay(GmsRtViewPanel rtvPanel, Frame parentFrame) {
		GmsReportWriter reportWriter = GmsReportHelper.makeReportWriter();
		if (reportWriter == null) {
			return;
		}

		GmsReportHelper.exportPdfDisplay(
			reportWriter,
			rtvPanel,
			rtvPanel.getRtvFileName(),
            rtvPanel.getRtvFilePath(),
			parentFrame,
			reportDirectory
		);
	}

	public void exportPdfReport(GmsRtViewPanel rtvPanel, Frame parentFrame) {
		GmsReportWriter reportWriter = GmsReportHelper.makeReportWriter();
		if (reportWriter == null) {
			return;
		}

		GmsReportHelper.exportPdfReport(
			reportWriter,
			rtvPanel,
			rtvPanel.getRtvFileName(),
            rtvPanel.getRtvFilePath(),
			parentFrame,
			reportDirectory
		);
	}

	private GmsAppObjectArray getPanelNetNodes(GmsRtViewPanel rtvPanel) {
		if (rtvPanel == null) {
			return null;
		}
		GmsNetGraph netGraph = rtvPanel.getNetGraph();
		if (netGraph == null) {
			return null;
		}
		return netGraph.getNetNodes();
	}

	private boolean addPanelToReport(
		GmsRtViewPanel rtvPanel,
		GmsReportOptions reportOptions,
		boolean withNetNodes,
		GmsReportWriter reportWriter,
		boolean initReport
	) {
		if (reportWriter == null) {
			return false;
		}

		String displayName = rtvPanel.getRtvFileName();
		Component comp = getPanelComponent(rtvPanel);

		if (withNetNodes) {
			GmsReportHelper.realizeReportComponents(comp);

			GmsReportHelper.addReportSection(
				reportWriter,
				displayName,
				comp,
				GmsReportHelper.getReportComponents(getPanelNetNodes(rtvPanel)),
				reportOptions
			);

		} else {
			GmsReportHelper.addDisplaySection(
				reportWriter,
				displayName,
				comp,
				reportOptions
			);
		}
		return true;
	}

	public boolean exportPDF(
		String[] displayNames,
		GmsReportOptions[] options,
		String[] displayPaths,
		String reportFileName,
		boolean createTOC,
		boolean encrypt,
		int[] delays,
		boolean withNetNodes,
		GmsReportWriter reportWriter,
		boolean initReport,
		boolean quiet
	) {
		boolean ok = true;
		// Execution of this method can open and close multiple .rtv panels. Accumulate panels that are closed.
		List listOfPanelsClosed = new ArrayList(displayNames.length);

		if(!quiet) {
			System.out.println("... generating report: " + reportFileName);
		}
		reportWriter.startReport(initReport);

		for (int i = 0; i < displayNames.length; ++i) {
			try {
				String displayName = displayNames[i];
				String displayPath = displayPaths[i];

				if(!quiet) {
					System.out.println("      ... adding: " + displayName);
				}

				String fileName = "reportPanel_" + i;
				GmsRtViewPanel rtpanel = new GmsRtViewPanel(this, fileName);

				// Panels are kept here when the writer closes them only after the whole report is written
				if (reportWriter.allPanelsClosedAfterReport()) {
					listOfPanelsClosed.add(rtpanel);
				}

				rtpanel.setPanels(
					GmsReportHelper.makeHeadlessContainer(),
					new GmsJPanel(),
					null
				);

				rtpanel.initMainRTV2(displayName, displayPath);
				rtpanel.fxReplace(true);

				waitSeconds(delays[i], initReport);

				ok = addPanelToReport(rtpanel, options[i], withNetNodes, reportWriter, initReport);

				if (reportWriter.isPanelClosedAfterSection()) {
					invokeMessage("panel_closed", rtpanel);
				}

			} catch (Exception exception) {
				ok = false;
				exception.printStackTrace();
			}
		}

		try {
			reportWriter.endReport(reportFileName, createTOC, encrypt);

		} catch (Exception exception) {
			ok = false;
			exception.printStackTrace();
		}
		if(!quiet) {
			System.out.println("... finished report: " + reportFileName);
		}

		if (reportWriter.allPanelsClosedAfterReport()) {
			for (GmsRtViewPanel rtpPanelToClose : (List<GmsRtViewPanel>) listOfPanelsClosed) {
				invokeMessage("panel_closed", rtpPanelToClose);
			}
		}

		return ok;
	}

	private void waitSeconds(int seconds, boolean verbose) {
		if (seconds <= 0) {
			if (verbose) {
				System.out.println("No timeout to wait for.");
			}
			return;
		}
		try {
			if (verbose) {
				System.out.println("About to wait for " + seconds + " seconds.");
			}
			Thread.sleep(seconds*1000);
			if (verbose) {
				System.out.println("Timeout completed.");
			}
		} catch (InterruptedException e) {
		}
	}

	public boolean exportPDF(
			String reportFileName,
			boolean importOnly,
			boolean quiet) {
		if (importOnly) {
			System.out.println("Export PDF called with reportFileName = [" + reportFileName + "]");
		}
		if (reportFileName == null || reportFileName.length() == 0) {
			if (importOnly) {
				System.out.println("Export PDF called with empty report file name");
			}
			return false;
		}
		GmsReportWriter reportWriter = GmsReportHelper.makeReportWriter();
		if (reportWriter == null) {
			if (importOnly) {
				System.out.println("Export PDF unable to create report writer.");
			}
			return false;
		}
		return reportWriter.exportPDF(this, reportFileName, importOnly, quiet);
	}


	public void exportPdfFromRtvPanel(GmsRtViewPanel rtvPanel,
			String fileName,
			double horizontalMarginInches,
			double verticalMarginInches,
			double horizontalMarginFooterInches,
			double verticalMarginFooterInches,
			String displayTitle,
			boolean pdfIsA,
			boolean pdfIsX,
			boolean includeNetNodes,
			boolean importOnly) {
		GmsReportWriter reportWriter = GmsReportHelper.makeReportWriter();
		if (reportWriter == null) {
			System.out.println("Export PDF unable to create report writer.");
			return;
		}
		Component comp = getPanelComponent(rtvPanel);
		List currList = null;
		if (includeNetNodes) {
			currList = GmsReportHelper.getReportComponents(getPanelNetNodes(rtvPanel));
		}
		String rtvName = rtvPanel.getRtvFileName();
		rtvPanel.fxReplace(false);

		GmsReportHelper.exportPdf(
				reportWriter,
				comp,
				currList,
				rtvName,
				fileName,
				horizontalMarginInches,
				verticalMarginInches,
				horizontalMarginFooterInches,
				verticalMarginFooterInches,
				displayTitle,
				pdfIsA,
				pdfIsX,
				includeNetNodes,
				importOnly
			);

		rtvPanel.fxRestore();
	}


	public void exportPdfFromRtvPanel(GmsRtViewPanel rtvPanel, boolean reportPdf) {
		if (reportPdf) {
			exportPdfReport(rtvPanel, getParentFrame(rtvPanel));
		} else {
			exportPdfDisplay(rtvPanel, getParentFrame(rtvPanel));
		}
	}


	public void exportPdfFromDisplayList(
		String[] displayNames,
		String[] displayPaths,
		int[] delays,
		String reportTitle,
		double horizontalMarginInches,
		double verticalMarginInches,
		double horizontalMarginFooterInches,
		double verticalMarginFooterInches,
		String reportFileName,
		boolean createTOC,
		boolean encrypt,
		boolean withNetNodes,
		boolean importOnly,
		boolean quiet
	) {
		if((displayNames == null) || (displayNames.length == 0)) {

			return;
		}
		GmsReportWriter reportWriter = GmsReportHelper.makeReportWriter();
		if (reportWriter == null) {
			return;
		}

		GmsReportOptions[] options = GmsReportHelper.makeReportOptions(
			displayNames,
			reportTitle,
			horizontalMarginInches,
			verticalMarginInches,
			horizontalMarginFooterInches,
			verticalMarginFooterInches
		);

		 exportPDF(
			displayNames,
			 options,
			displayPaths,
			reportFileName,
			 createTOC,
			 encrypt,
			delays,
			 withNetNodes,
			reportWriter,
			 importOnly,
			quiet
		);
	}


	
	public void exportPdfFromConfig(String reportConfigFile) {
		exportPDF(reportConfigFile, false, true);
	}


	private Frame getParentFrame(GmsRtViewPanel rtvPanel) {
		Container c = ((Component) rtvPanel.getGmsPanel()).getParent();
		while (c != null) {
			if (c instanceof Frame) {
				return (Frame) c;
			}
			c = c.getParent();
		}
		return null;
	}
	
	

    private void logMessage(String s) {

    }
    

    public GmsTabularData getDsTable(String dsName, String dsCommand, int updateInterval) {
        return getDsTable(dsName, dsCommand, updateInterval, false);
    }
    

    public GmsTabularData getDsTable(String dsName, String dsCommand, int updateInterval, boolean isUnicode) {
        GmsTabularData tableData = null;
        GmsRtDsQueryNode queryNode = new GmsRtDsQueryNode();
        Object result = queryNode.getTable(this, dsName, dsCommand, updateInterval, isUnicode);
        if (result instanceof GmsTabularData) {
            tableData = (GmsTabularData) result;
        } else {
            tableData = null;
        }
        return tableData;
    }
    


    private class HeartbeatRunner implements Runnable {
        
        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool( 1 );
        private ScheduledFuture<?> scheduledTask;
        private final String command;
        private final int periodMillis;

        public HeartbeatRunner( String command, int periodMillis ) {
            this.command = command;
            this.periodMillis = periodMillis;
        }

        @Override
        public void run() {
            try {
                executeHeartbeatCommand(command);
            } catch (Exception ex) {
            	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + ex);
            } catch (Error err) {
            	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + err);
            }
        }
        
        private void executeHeartbeatCommand( String aCommand ) {	

            if (!GmsRtViewAppManager.isInitDone()) {
            	GmsRtViewAppManager.initializeOnce();
            }

            try {
                if (aCommand != null && aCommand.startsWith("multiple ")) {
                    executeMultipleHeartbeatCommand(aCommand);
                    return;
                }
                aCommand = processMainSubs(aCommand, true);

            	//
            	// Replace $appName and $appVersion token in the command string
            	//
            	aCommand = aCommand.replaceAll("\\$appName", GmsRtViewAppManager.getAppName2(GmsRtViewAppManager.this));
            	aCommand = aCommand.replaceAll("\\$appVersion", "V: " + GmsRtViewAppManager.getVersion2() + " Date: " + GmsRtViewAppManager.getDate());
            	GmsRtViewAppManager.forwardCommand(GmsRtViewAppManager.this, aCommand, null, null, false, false);

            
            } catch (Exception ex) {
            	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + ex);
            } catch (Error err) {
            	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + err);
            }
        }
        
        private void executeMultipleHeartbeatCommand( String aCommand ) {
            try {
                for ( String lone : GmsRtViewCommand.getIndividualCommands( aCommand ) ) {
                    try {
                        executeHeartbeatCommand(lone);
                    } catch (Exception ex) {
                    	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + ex);
                    } catch (Error err) {
                    	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + err);
                    }
                }
            } catch (Exception ex) {
            	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + ex);
            } catch (Error err) {
            	GmsRtViewAppManager.forwardLogMessage(GmsRtViewAppManager.this, "Error: " + err);
            }
        }

        public void start() {
            scheduledTask =  executor.scheduleAtFixedRate(this, 0L, periodMillis, TimeUnit.MILLISECONDS);
        }

        public void stop() {
             try {
                scheduledTask.cancel( false );
                executor.shutdown();
            } catch (Exception e) {
            } catch (Error e) {
            }
        }


    }
    
    public class LogEntry {

    	private String key;
    	private int traceLevel = 0;
    	private boolean traceUpdates = false;
    	private GmsRtViewDs targetDs = null;
    	
    	public LogEntry() {
    	}

    	public LogEntry(String key, int traceLevel, boolean traceUpdates, GmsRtViewDs targetDs) {
    		this();
    		this.key = key;
    		this.traceLevel = traceLevel;
    		this.targetDs = targetDs;
    		this.traceUpdates = traceUpdates;
    	}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public int getTraceLevel() {
			return traceLevel;
		}

		public void setTraceLevel(int traceLevel) {
			this.traceLevel = traceLevel;
			if (targetDs != null) {
				targetDs.traceLevel = traceLevel;
			}
		}

		public boolean getTraceUpdates() {
			return traceUpdates;
		}

		public void setTraceUpdates(boolean traceUpdates) {
			this.traceUpdates = traceUpdates;
			if (targetDs != null) {
				targetDs.traceUpdates = traceUpdates;
			}
		}
    	
    }

    static void forwardLogMessage(GmsRtViewAppManager aManager, String aMessage) {
    	aManager.logMessage(aMessage);
    }
    
    static boolean isInitDone() {
    	return GmsRtViewAppManager.initDone;
    }
    
    static void initializeOnce() {
        GmsRtViewAppManager.initVersionInfo();
    }
    
    static String getAppName2(GmsRtViewAppManager aManager) {
    	return aManager.appName;
    }
    
    static String getVersion2() {
    	return versionString;
    }
    
    static String getDate() {
    	return dateString;
    }
    
    static void forwardCommand(GmsRtViewAppManager aManager, String aCommand, GmsRtObject aRtObject, 
			  String aSubject, boolean createPanel, boolean viewPopup) {
    	aManager.dispatchCommand(aCommand, aRtObject, aSubject, createPanel, viewPopup);
    }

}
