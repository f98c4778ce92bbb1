/*
 * Entry point for a tape image player. It parses the command-line arguments into a config file and
 * a canonical source path, then prints a boxed banner. If asked, it prints version items or usage
 * and exits. Otherwise, after a check on the release string, it builds Settings from the two paths
 * and shows the main window.
 */
package hal8999.pcm8001;

import app.tape.AppInfo;
import app.tape.Settings;
import app.util.Util;

import java.io.File;
import java.io.IOException;

public final class pcm8001
{
	public static final String VERSION
	  = Util.padRight(Util.beforeColon
	      ("Release 6.15:20220331"),13)
	  + Util.padRight("(Ver. 6.6.23)",13);

	/**
	 * Prints the first line with a '+' marker and the rest indented to match, each padded to 25
	 * columns inside the box border; an empty array throws on lines[0].
	 */
	private static void printItems(String[] lines)
	{
		Util.println("|           + "
		  + Util.padRight(lines[0],25) + "        |");
		for(int i=1; i<lines.length; i++)
		Util.println("|             "
		  + Util.padRight(lines[i],25) + "        |");
	}

	public static void main(String[] args)
	{
		// Sends error output to standard output, so warnings and failures share one stream with
		// the banner.
		System.setErr(System.out);
		boolean showVersion = false;
		boolean showHelp = false;
		File cfg = new File("pcm8001.cfg");
		String src = null;
		for(int i=0; i<args.length; i++){
			if(args[i].startsWith("-")){
				if(args[i].equals("-version"))
				{showVersion = true;}
				else if(args[i].equals("-help"))
				{showHelp = true;}
				else Util.logWarning(args[i],"Unknown Option");
			}
			else{
				try{
					// An argument containing '.cfg' after its first character, in any case,
					// becomes the config file: 'my.CFG' matches, while '.cfg' alone gives index 0
					// and is treated as a source. A later argument of the same kind replaces an
					// earlier one.
					if(args[i].toLowerCase().
					lastIndexOf(".cfg") > 0)
					{cfg = new File(args[i]);}
					else
					{src = new File(args[i]).getCanonicalPath();}
				}catch(IOException e){Util.abnormalEnd(null,e);}
			}
		}
		Util.printJavaInfo();
		Util.println("+----------------------------------------------+");
		Util.println("|"
		  + "      pcm8001 - PC-8001 TapeImage Player      " + "|");
		Util.println("|"
		  + "          " + VERSION + "          " + "|");
		if(showVersion){printItems(AppInfo.VERSION_ITEMS);}
		Util.println("|"
		  + "    Copyright (c)2002-2021 Hanako YAMAMOTO    " + "|");
		Util.println("+----------------------------------------------+");
		if(showHelp)
		{
			Util.println(
"\nusage : java -jar [-java options] cmt8001.jar [filename] [-option ...]");
			Util.println("");
			Util.println("\tcfg\t\tcfg FileName (default : cmt8001.cfg)");
			Util.println("\tfilename\tsrc FileName (.bas .bin .cas .cmt .t88 / Dir)");
			Util.println("\t-version\tShow Version");
			Util.println("\t-help\t\tShow This Document");
		}
		// Either flag ends the program with status 1 after printing, so the window is not opened.
		if(showVersion || showHelp){System.exit(1);}
		long diff;
		if(Util.checkExpiry
		  (diff=Util.timeUntilExpiry("pcm","Release 6.15:20220331")))
		{System.exit(1);}
		new MainWindow(new Settings(cfg,src)).setVisible(true);
	}

	private pcm8001(){}
}
