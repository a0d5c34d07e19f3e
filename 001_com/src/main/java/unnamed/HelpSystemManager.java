/*
 * Turns help collection files into standalone HTML pages and maps each topic name to its page's
 * absolute path. After initialize, every .htmlCollection file in the inlinehelpdocs directory
 * under $IA_HOME$ is parsed with a fresh list of content providers. Each topic is then written
 * back into that same directory as name.html and registered. The map starts empty, so getPagePath
 * returns null until initialize has run.
 */
package unnamed;

import com.zerog.ia.installer.util.ZGPathManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HelpSystemManager{
    
	private HashMap<String, String> pagePaths;
	private String installHome;
	private String helpDirectory;

    /**
     * Created when the class loads, so getInstance never returns null; the public constructor can
     * still make separate managers with their own page maps.
     */
    private static HelpSystemManager instance = new HelpSystemManager();
	
	public HelpSystemManager(){

		pagePaths = new HashMap<String, String>();
		
        installHome = ZGPathManager.getInstance().getSubstitutedFilePath("$IA_HOME$");
        helpDirectory = installHome+File.separator+"inlinehelpdocs";
	}
	
    public static HelpSystemManager getInstance(){
        if(instance != null) return instance;
        else return null;
    }

	public void initialize(){
		loadAllCollections();
	}

	private void loadAllCollections() {
	    File[] files = listCollectionFiles(helpDirectory);
	    // listFiles returns null when the directory is missing or unreadable, and then nothing is
	    // loaded.
	    if (files == null) {
	    	return;
	    }
	    for (int i = 0; i < files.length; i++) {
	    	loadCollection(files[i].getAbsolutePath());
	    }
    }

    public File[] listCollectionFiles(String dirName) {
        File fd = new File(dirName);
        FilenameFilter hc_filter  = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".htmlCollection"); 
            }
        };
        return fd.listFiles(hc_filter);
    }

	/**
	 * A parse IOException is printed and skips only that collection; a topic name repeated within
	 * or across collections overwrites the earlier file and map entry.
	 */
	private void loadCollection(String pathName){
    	try {
			HelpCollection help = HelpCollectionParser.parse(pathName, createProviders());

			String dirName = helpDirectory;
			File dirToWrite = new File(dirName);
	
			if (!dirToWrite.exists()) {
				dirToWrite.mkdir();
			}
	
			List<HelpTopic> pages = help.getTopics();
			for (HelpTopic page : pages) {
				writeTopicFile(page.getContents(), page.getName());
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	private void writeTopicFile(String contents, String filename){
		try {

			String fullFilename = helpDirectory +File.separator+ filename + ".html";

	        File tempFile = new File(fullFilename);

	        try (Writer outWrite = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fullFilename), "UTF8"))) {
	        	outWrite.write(contents);
	        }

	        // Registration follows the write, so a page whose write fails is logged and never
	        // registered.
	        registerPage(filename, tempFile.getAbsolutePath());
			
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
	}

	public String getPagePath(String key){
		return pagePaths.get(key);
	}

	public String getNoDataFoundPath(){
        return helpDirectory + File.separator + "generalproperties.NoDataFound" + ".html";
	}
	
	private void registerPage(String title, String pathName){
		pagePaths.put(title, pathName);
	}
	
	private List<HelpContentProvider> createProviders() {
		List<HelpContentProvider> providers = new ArrayList<HelpContentProvider>();
		providers.add(new FirstHelpProvider());
		providers.add(new SecondHelpProvider());
		providers.add(new ThirdHelpProvider());
		providers.add(new FourthHelpProvider());
		providers.add(new FifthHelpProvider());
		providers.add(new SixthHelpProvider());
		providers.add(new SeventhHelpProvider());
		providers.add(new EighthHelpProvider());
		providers.add(new NinthHelpProvider());
		return providers;
	}

}
