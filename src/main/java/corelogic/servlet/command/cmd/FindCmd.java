/*
 * Greps one day's log file for a text and streams the matches to nextCommand. setOptions must run
 * first: it reads -key:value settings for log id, date, lines to skip, match limit and context,
 * and takes an option with no colon as the search text. println then reads the log directory's
 * yyyyMMdd.log line by line and marks each match with ROW_STRONG. It can also print preceding
 * lines kept in a sliding list and following lines counted after each match.
 */
package corelogic.servlet.command.cmd;

import fenlevex.io.StreamUtil;
import fenlevex.log.LoggerFactory;
import fenlevex.util.DateTime;
import fenlevex.util.StringUtil;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;

public class FindCmd extends FrameworkCommand{
	
	private String logId = "info";
	private String yyyyMMdd = DateTime.getShortDateString();
	private String grepfor;
	private int skipLine = -1;
	private int maxOutputCount = 100;
	private int preLine = 0;
	/**
	 * nextLine-1 lines are printed after a match: the default of 1 prints none, and -next:3 prints
	 * two.
	 */
	private int nextLine = 1;
	
	/**
	 * Non-numeric values for -skip, -max, -next or -pre throw NumberFormatException. The last
	 * option without a colon becomes the search text.
	 */
	public void setOptions(String[] options){
		super.setOptions(options);
		for(String option: options){
			String[] items = StringUtil.split(option, ":");
			if(items.length==1){
				grepfor = option;
			}else if(items.length==2){
				String key = items[0];
				String val = items[1];
				
				if("-logId".equals(key)){
					logId = val;
				}else if("-date".equals(key)){
					yyyyMMdd = val;
				}else if("-skip".equals(key)){
					skipLine = Integer.parseInt(val);
				}else if("-max".equals(key)){
					maxOutputCount = Integer.parseInt(val);
				}else if("-next".equals(key)){
					nextLine = Integer.parseInt(val);
				}else if("-pre".equals(key)){
					preLine = Integer.parseInt(val);
				}
				
			}
		}
	}
	
	@Override
	public void println(String msg) {
		String filepath = LoggerFactory.getLogFilePath(logId);

		File logFile = new File(filepath, yyyyMMdd + ".log");
		FileReader fileReader = null;
		BufferedReader br = null;
		
		LinkedList<String> list = new LinkedList<String>();
		
		try{
			// File keeps only the last path segment as its name, so a date such as "../x" gives
			// name "x.log", fails this check and is reported as not found.
			if(!logFile.getName().equals(yyyyMMdd + ".log")){
				throw new FileNotFoundException(yyyyMMdd + ".log");
			}
			fileReader = new FileReader(logFile);
			br = new BufferedReader(fileReader);
			String line = null;
			int readLineSeq = 0;
			int findLineSeq = 0;
			int findKeepLineSeq = 0;
			boolean isFind = false;
			
			while(br.ready()){
				readLineSeq++;
				line = br.readLine();
				
				// Every line read, including skipped ones, is added, and the list is trimmed to at
				// most preLine+1 entries: the current line plus preLine lines before it.
				if(preLine > 0){
					list.add(line);
					if(list.size()-1 > preLine){
						list.remove(0);
					}
				}
				
				if(readLineSeq < skipLine) {
					continue;
				}
				
				if(isFind) {
					findKeepLineSeq++;
					if(findKeepLineSeq < nextLine){
						nextCommand.println(line);
						continue;	
					}else{
						findKeepLineSeq = 0;
					}
				}
				
				if(line != null && line.indexOf(grepfor) >= 0){
					
					isFind = true;
					
					if(preLine > 0){
						// removeLast drops the matching line itself, which is printed below with
						// ROW_STRONG. Clearing afterwards stops these lines from being printed
						// again as context for a later match.
						list.removeLast();
						for(String keptLine : list){
							nextCommand.println(keptLine);
						}
						list.clear();
					}
					
					nextCommand.println(ROW_STRONG + line);
					findLineSeq++;
					// The limit counts matches, not printed lines, so context lines come on top of
					// it.
					if(findLineSeq >= maxOutputCount){
						break;
					}
				}else{
					isFind = false;
				}
			}
		}catch(IOException ioe){
			nextCommand.println(ioe.getMessage());
		}finally{
			StreamUtil.closeStream(br);
			StreamUtil.closeStream(fileReader);
		}
	}
}
