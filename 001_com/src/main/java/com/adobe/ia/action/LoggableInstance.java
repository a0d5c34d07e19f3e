package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.StringTokenizer;

/**
 * This class will check for which instance the abort action was performed and display correct + Logs file location  
 * 
 */
public class LoggableInstance extends CustomCodeAction {

	public String getInstallStatusMessage(){
		return null;
	}
	public String getUninstallStatusMessage(){
		return null;
	}
	    
	public void install(InstallerProxy ip) throws InstallException{
		
	       // Instances List selected by the user in the installer for hotfix installation.
		   String instancesSelListFrmUser = installerProxy.substitute("$INSTANCE_LIST$");
		   
		   // Default CF Instance name  
		   String defCFInstanceName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		   
		   // Instance Root Dir.
		   String instanceRootDir   = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		   
		   // Split them into individual names and remove blank spaces
		   
		   StringTokenizer parser = new StringTokenizer(instancesSelListFrmUser, ",");
		  
		   int noOfInstances = parser.countTokens(); 
		      
		   String currentInstance =null;
		   String  logsDirPath = null;
		   
		   if(noOfInstances == 1){
			   
			   // no need to check for multiserver case
			   currentInstance = parser.nextToken();
			   
			   //remove any blank spaces between the names
			   currentInstance=currentInstance.trim();
			   
			   // Set the instance list to the current instance
			   
				
			   installerProxy.setVariable("$INSTANCE_LIST$",currentInstance);
			   installerProxy.setVariable("$CF_INSTANCE_NAME$",currentInstance);   		   
			 
			   
			}else if(noOfInstances > 1){
		   
		   
		  // loop the instances until the default one is found
		   while(parser.hasMoreTokens()){
		   		   
		   	   currentInstance = parser.nextToken();
			   currentInstance=currentInstance.trim();
		   
		   	   if(currentInstance.equals(defCFInstanceName)){	   	   
		   		   break;	   
		   	   }
		   	    	  
		   }		   
		   
		  // Set the current instance
		   installerProxy.setVariable("$CF_INSTANCE_NAME$", currentInstance);
		   

		  // Rebuild the instance list with trimmed names
		  
		   StringTokenizer tokenParser = new StringTokenizer(instancesSelListFrmUser, ",");
		   String instanceListTrimed = "";
		   String currentInstn = "";
		   int j = 0;
				   
		   while(tokenParser.hasMoreTokens()){
		   
		   	   currentInstn = tokenParser.nextToken();
		   	   currentInstn=currentInstn.trim();
		   	   if(j==0){
		   		instanceListTrimed = currentInstn;
		   	   }else{
		   		instanceListTrimed = instanceListTrimed + "," + currentInstn;
		   	   }
		   	   
		   	   j++;		    	  
		   }		   
		   
		   // Set the trimmed list of instances
		   
		   installerProxy.setVariable("$INSTANCE_LIST$", instanceListTrimed);
		 
		   return ;
	       }
		   
		  }

		public void uninstall(UninstallerProxy up) throws InstallException{

		}
}
