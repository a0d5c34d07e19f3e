// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.ia.installer;

import java.util.ArrayList;
import java.util.List;

/** The look of the installer's frames in the project: what a theme sets. Its listeners hear of each change. */
public class InstallFrameConfigurator {
	private final List<Runnable> listeners = new ArrayList<Runnable>();
	private String innerBackgroundColor = "#FFFFFF";
	private String innerFontName = "Dialog";
	private int innerFontSize = 12;
	private String progressBarColor = "#3C78B4";
	private String outerBackgroundImage = "";
	private int installerWidth = 640;
	private int installerHeight = 480;
	private boolean displayFramelessWindow;
	private boolean showInstallerSteps = true;
	private String stepsBackgroundColor = "#E6E6E6";
	private int decorationType;
	private String iaCurrentThemeName;
	private String iaCurrentThemeLocation;
	private String baseThemeOfUnsavedTheme = "";

	public String getInnerBackgroundColor() { return innerBackgroundColor; }
	public void setInnerBackgroundColor(String v) { innerBackgroundColor = v; changed(); }
	public String getInnerFontName() { return innerFontName; }
	public void setInnerFontName(String v) { innerFontName = v; changed(); }
	public int getInnerFontSize() { return innerFontSize; }
	public void setInnerFontSize(int v) { innerFontSize = v; changed(); }
	public String getProgressBarColor() { return progressBarColor; }
	public void setProgressBarColor(String v) { progressBarColor = v; changed(); }
	public String getOuterBackgroundImage() { return outerBackgroundImage; }
	public void setOuterBackgroundImage(String v) { outerBackgroundImage = v; changed(); }
	public int getInstallerWidth() { return installerWidth; }
	public void setInstallerWidth(int v) { installerWidth = v; changed(); }
	public int getInstallerHeight() { return installerHeight; }
	public void setInstallerHeight(int v) { installerHeight = v; changed(); }
	public boolean isDisplayFramelessWindow() { return displayFramelessWindow; }
	public void setDisplayFramelessWindow(boolean v) { displayFramelessWindow = v; changed(); }
	public boolean isShowInstallerSteps() { return showInstallerSteps; }
	public void setShowInstallerSteps(boolean v) { showInstallerSteps = v; changed(); }
	public String getStepsBackgroundColor() { return stepsBackgroundColor; }
	public void setStepsBackgroundColor(String v) { stepsBackgroundColor = v; changed(); }
	public int getDecorationType() { return decorationType; }
	public String getIaCurrentThemeName() { return iaCurrentThemeName; }
	public void setIaCurrentThemeName(String v) { iaCurrentThemeName = v; }
	public String getIaCurrentThemeLocation() { return iaCurrentThemeLocation; }
	public void setIaCurrentThemeLocation(String v) { iaCurrentThemeLocation = v; }
	public String getBaseThemeOfUnsavedTheme() { return baseThemeOfUnsavedTheme; }
	public void setBaseThemeOfUnsavedTheme(String v) { baseThemeOfUnsavedTheme = v; }

	public void addChangeListener(Runnable listener) {
		listeners.add(listener);
	}

	private void changed() {
		for (Runnable listener : listeners)
			listener.run();
	}
}
