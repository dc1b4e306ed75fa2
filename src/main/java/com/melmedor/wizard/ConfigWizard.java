/*
 * Runs the multi-step project configuration window, keeping the current ProjectConfig in a
 * ConfigStore. createStepIndex lays out the step list with its sub-steps, createSteps builds and
 * registers the pages, and stepChanged calls each page's onShow as it becomes visible. The compile
 * step is reached through requestCompile, never by jumping to it from the list. Exit and dialog
 * completion both go through confirmSaveChanges, which can save through the finished step or
 * abort. Pages reach the config, project file and choosers through this class, which they receive
 * as their owner.
 */
package com.melmedor.wizard;

import com.welneria.internal.gui.DialogOption;
import com.welneria.internal.wizard.WizardFrame;
import com.welneria.internal.wizard.WizardListener;
import com.melmedor.ConfigStore;
import com.melmedor.Dialogs;
import com.melmedor.Project;
import com.melmedor.config.ConfigListener;
import com.melmedor.config.ConfigModel;
import com.melmedor.config.ConfigProvider;
import com.melmedor.config.ConfigRoot;
import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.steps.ApplicationStep;
import com.melmedor.wizard.steps.CompileStep;
import com.melmedor.wizard.steps.DefaultExecutableStep;
import com.melmedor.wizard.steps.DefaultVersionInfoStep;
import com.melmedor.wizard.steps.ExecutableStep;
import com.melmedor.wizard.steps.FinishedStep;
import com.melmedor.wizard.steps.JavaStep;
import com.melmedor.wizard.steps.JreStep;
import com.melmedor.wizard.steps.ManifestStep;
import com.melmedor.wizard.steps.MessagesStep;
import com.melmedor.wizard.steps.NativeLibStep;
import com.melmedor.wizard.steps.ProjectTypeStep;
import com.melmedor.wizard.steps.RedirectionStep;
import com.melmedor.wizard.steps.SearchSequenceStep;
import com.melmedor.wizard.steps.ServiceStep;
import com.melmedor.wizard.steps.SplashScreenStep;
import com.melmedor.wizard.components.TextFieldWrapper;
import com.melmedor.wizard.steps.TextLinesStep;
import com.melmedor.wizard.steps.VersionInfoStep;
import com.melmedor.wizard.steps.VmTypeStep;
import com.melmedor.wizard.steps.WelcomeStep;
import com.melmedor.wizard.steps.Win64Step;
import com.melmedor.wizard.util.ChooserFactory;
import com.install4j.api.Util;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;

import java.awt.Dimension;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ConfigWizard
  extends WizardFrame
  implements WizardListener, ConfigProvider, ChooserFactory, TextFieldWrapper
{
  /**
   * The step ids are repeated as string literals in stepChanged, createStepIndex, createSteps,
   * canJumpTo, requestCompile and getPreviousStep, so renaming one means changing every literal
   * too.
   */
  public static final String WELCOME_ID = "welcome";
  public static final String WELCOME_TITLE = "Welcome";
  public static final String PROJECT_TYPE_ID = "projectType";
  public static final String PROJECT_TYPE_TITLE = "Project type";
  public static final String APPLICATION_ID = "application";
  public static final String APPLICATION_TITLE = "Application info";
  public static final String EXECUTABLE_ID = "executable";
  public static final String EXECUTABLE_TITLE = "Executable info";
  public static final String REDIRECTION_ID = "redirection";
  public static final String REDIRECTION_TITLE = "Redirection";
  public static final String SERVICE_ID = "service";
  public static final String SERVICE_TITLE = "Service options";
  public static final String VERSION_INFO_ID = "versionInfo";
  public static final String VERSION_INFO_TITLE = "Version info";
  public static final String WIN64_ID = "win64";
  public static final String WIN64_TITLE = "32-bit or 64-bit";
  public static final String MANIFEST_ID = "manifest";
  public static final String MANIFEST_TITLE = "Manifest options";
  public static final String JAVA_ID = "java";
  public static final String JAVA_TITLE = "Java invocation";
  public static final String NATIVE_LIB_ID = "nativeLib";
  public static final String NATIVE_LIB_TITLE = "Native libraries";
  public static final String JRE_ID = "jre";
  public static final String JRE_TITLE = "JRE";
  public static final String SEARCH_SEQUENCE_ID = "searchSequence";
  public static final String SEARCH_SEQUENCE_TITLE = "Search sequence";
  public static final String VM_TYPE_ID = "vmType";
  public static final String VM_TYPE_TITLE = "Preferred VM";
  public static final String SPLASH_SCREEN_ID = "splashScreen";
  public static final String SPLASH_SCREEN_TITLE = "Splash screen";
  public static final String TEXT_LINES_ID = "textLines";
  public static final String TEXT_LINES_TITLE = "Text lines";
  public static final String MESSAGES_ID = "messages";
  public static final String MESSAGES_TITLE = "Messages";
  public static final String COMPILE_ID = "compile";
  public static final String COMPILE_TITLE = "Compile executable";
  public static final String FINISHED_ID = "finished";
  public static final String FINISHED_TITLE = "Finished";
  private static final String APP_NAME = Project.PRODUCT_NAME;
  
  private static final Icon BACKGROUND_ICON = Dialogs.loadIcon("wizard_steps_bg.png");
  private static final int WIDTH = 850;
  private static final int HEIGHT = 650;
  /**
   * Button labels for confirmSaveChanges. Index 0 saves, 1 discards and 2 cancels, so the order
   * matters.
   */
  private static final String[] SAVE_OPTIONS = { "Save", "Don't Save", "Cancel" };
  private static final String[] YES_NO_OPTIONS = { "Yes", "No", "Cancel" };
  /**
   * The step pages stay null until createSteps runs inside buildUi.
   */
  protected WelcomeStep welcomeStep;
  protected ProjectTypeStep projectTypeStep;
  protected ApplicationStep applicationStep;
  protected ExecutableStep executableStep;
  protected RedirectionStep redirectionStep;
  protected ServiceStep serviceStep;
  protected VersionInfoStep versionInfoStep;
  protected Win64Step win64Step;
  protected ManifestStep manifestStep;
  protected JavaStep javaStep;
  protected NativeLibStep nativeLibStep;
  protected JreStep jreStep;
  protected SearchSequenceStep searchSequenceStep;
  protected VmTypeStep vmTypeStep;
  protected SplashScreenStep splashScreenStep;
  protected TextLinesStep textLinesStep;
  protected MessagesStep messagesStep;
  protected CompileStep compileStep;
  protected FinishedStep finishedStep;
  /**
   * Set only after the user confirms exit, and cleared again whenever a step change is reported.
   */
  protected boolean exiting = false;
  
  /**
   * Id of the last step passed to stepChanged, including "dialogCompleted".
   */
  protected String currentStep = "";
  /**
   * Makes showLoadError report a failed project load at most once per wizard.
   */
  private boolean loadErrorShown = false;
  private ConfigStore configStore = new ConfigStore();
  
  public ConfigWizard()
  {
    super(null, APP_NAME);
    
    // An empty config exists before any page is built, so steps created in buildUi can already
    // read it.
    this.configStore.setConfig(new ProjectConfig(new ConfigModel()));
    // The pages are Swing components, so they are built on the event thread. invokeAndWait blocks
    // until they exist, so a constructor called from another thread returns with the step fields
    // set unless the build is interrupted or throws.
    if (SwingUtilities.isEventDispatchThread()) {
      buildUi();
    } else {
      try
      {
        SwingUtilities.invokeAndWait(this::buildUi);
      }
      catch (InterruptedException | InvocationTargetException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public ProjectConfig getConfig()
  {
    return (ProjectConfig)this.configStore.getConfig();
  }
  
  @Override
  public ConfigRoot getBaseConfig()
  {
    return getConfig();
  }
  
  public void setConfig(ProjectConfig config)
  {
    this.configStore.setConfig(config);
    // Guards calls made before createSteps has run.
    if (this.welcomeStep != null) {
      // isNew is read from the config just stored. A new config clears the welcome display name
      // instead of showing its own.
      if (!getConfig().isNew()) {
        this.welcomeStep.setDisplayName(config.getDisplayName());
      } else {
        this.welcomeStep.setDisplayName("");
      }
    }
  }
  
  public boolean hasUnsavedChanges()
  {
    return this.configStore.isModified();
  }
  
  public void setModified(boolean modified)
  {
    this.configStore.setModified(modified);
  }
  
  public void addConfigListener(ConfigListener wizardStep)
  {
    this.configStore.addConfigListener(wizardStep);
  }
  
  public File getProjectFile()
  {
    // The project file is looked up per config through the Project singleton rather than stored
    // here.
    return Project.getInstance().getProjectFile(getConfig());
  }
  
  public void setProjectFile(File projectFile)
  {
    Project.getInstance().setProjectFile(projectFile, getConfig());
  }
  
  @Override
  public FileChooser createFileChooser(boolean wizardMode)
  {
    return null;
  }
  
  @Override
  public DirectoryChooser createDirectoryChooser(boolean wizardMode)
  {
    return null;
  }
  
  public JavaStep getJavaStep()
  {
    return this.javaStep;
  }
  
  public boolean isExiting()
  {
    return this.exiting;
  }
  
  public void showLoadError()
  {
    Project project = Project.getInstance();
    // The dialog appears only the first time and only while the project reports a load error;
    // later visits to the welcome step stay silent.
    if ((!this.loadErrorShown) && (project.hasLoadError()))
    {
      Dialogs.showMessage(this, "Project file cannot be loaded", "Error loading " + project.getProjectLocation() + ".", JOptionPane.ERROR_MESSAGE);
      
      this.loadErrorShown = true;
    }
  }
  
  @Override
  public JComponent decorate(JTextField textField)
  {
    return textField;
  }
  
  @Override
  public JComponent decorate(JTextField textField, boolean fileMode)
  {
    return textField;
  }
  
  @Override
  public void stepChanged(String stepId)
  {
    // Any step change, including a return to an earlier step, clears a pending exit flag.
    this.exiting = false;
    switch (stepId)
    {
    case "welcome": 
      this.welcomeStep.onShow();
      // Runs after the welcome page's onShow.
      showLoadError();
      break;
    case "projectType": 
      this.projectTypeStep.onShow();
      break;
    case "application": 
      this.applicationStep.onShow();
      break;
    case "executable": 
      this.executableStep.onShow();
      break;
    case "redirection": 
      this.redirectionStep.onShow();
      break;
    case "service": 
      this.serviceStep.onShow();
      break;
    case "versionInfo": 
      this.versionInfoStep.onShow();
      break;
    case "win64": 
      this.win64Step.onShow();
      break;
    case "manifest": 
      this.manifestStep.onShow();
      break;
    case "java": 
      this.javaStep.onShow();
      break;
    case "nativeLib": 
      this.nativeLibStep.onShow();
      break;
    case "jre": 
      this.jreStep.onShow();
      break;
    case "searchSequence": 
      this.searchSequenceStep.onShow();
      break;
    case "vmType": 
      this.vmTypeStep.onShow();
      break;
    case "splashScreen": 
      this.splashScreenStep.onShow();
      break;
    case "textLines": 
      this.textLinesStep.onShow();
      break;
    case "messages": 
      this.messagesStep.onShow();
      break;
    case "compile": 
      // Each time the compile step is shown, a compilation is started.
      this.compileStep.onShow();this.compileStep.startCompilation();
      break;
    case "finished": 
      this.finishedStep.onShow();
      break;
    // Completion is cancelled when confirmSaveChanges returns false, that is on Cancel or when the
    // save call returns false.
    case "dialogCompleted": 
      if (!confirmSaveChanges()) {
    	  cancelCompletion();
      }
      break;
    }
    // Recorded after the dispatch. Ids not listed fall through the switch and are still recorded.
    this.currentStep = stepId;
  }
  
  public void requestCompile(WizardStep currentWizardStep)
  {
    // Steps reach this through WizardStep.onCompileRequested. Nothing happens when the frame
    // refuses to show the compile step.
    if (!canShowStep("compile")) {
      return;
    }
    performCompile(currentWizardStep);
  }
  
  /**
   * Overridable hook; the default just shows the compile step.
   */
  protected void performCompile(WizardStep currentWizardStep)
  {
    showStep("compile");
  }
  
  @Override
  public void requestExit()
  {
	  // Locked on the frame, so overlapping exit requests run their prompts one after another.
	  synchronized(this) {
	    // Two prompts run in order: the quit confirmation, then the unsaved-changes prompt.
	    // Declining either leaves the wizard running with exiting still false.
	    if (!Dialogs.showConfirmDialog(this, "Confirm exit", "Do you really want to quit " + Project.PRODUCT_NAME + "?", DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE).toBoolean()) {
	      return;
	    }
	    if (!confirmSaveChanges()) {
	      return;
	    }
	    // Set before the frame's own exit handling, so isExiting already returns true during it.
	    this.exiting = true;
	    if (Util.isMacOS()) {
	      try
	      {
	        Thread.sleep(300L);
	      }
	      catch (InterruptedException ignored) {}
	    }
	    super.requestExit();
	  }
  }
  
  public boolean confirmSaveChanges()
  {
    // Nothing is asked when the store is unmodified.
    if (hasUnsavedChanges())
    {
      // New configs get Yes/No/Cancel and save with true, while existing ones get Save/Don't
      // Save/Cancel and save with false. For example, an existing config answered with Save calls
      // save(false) and returns its result.
      boolean yesNo = getConfig().isNew();
      int result = Dialogs.showOptionDialog(this, "Unsaved changes", "Your configuration is unsaved. Do you want to save it now?", yesNo ? YES_NO_OPTIONS : SAVE_OPTIONS, JOptionPane.QUESTION_MESSAGE);
      if (yesNo)
      {
        if (result == 0) {
          return this.finishedStep.save(true);
        }
        // Index 1 (No or Don't Save) falls through and returns true without saving, and so does
        // any index other than 0 or 2.
        if (result == 2) {
          return false;
        }
      }
      else
      {
        if (result == 0) {
          return this.finishedStep.save(false);
        }
        if (result == 2) {
          return false;
        }
      }
    }
    return true;
  }
  
  protected void buildUi()
  {
    createSteps();
  }
  
  @Override
  protected void initFrame()
  {
    super.initFrame();
    setMinimumSize(new Dimension(650, 450));
  }
  
  @Override
  protected void exitApplication()
  {
    // The project is shut down before the JVM exits with status 0.
    Project.getInstance().shutdown();
    System.exit(0);
  }
  
  @Override
  protected void createStepIndex()
  {
    // Sub-steps are attached under the given parent id, and the order of these calls defines the
    // step list.
    addStep("welcome", "Welcome");
    
    addStep("projectType", "Project type");
    
    addStep("application", "Application info");
    
    addStep("executable", "Executable info");
    
    addSubStep("executable", "redirection", "Redirection");
    
    addSubStep("executable", "service", "Service options");
    
    addSubStep("executable", "versionInfo", "Version info");
    
    addSubStep("executable", "win64", "32-bit or 64-bit");
    
    addSubStep("executable", "manifest", "Manifest options");
    
    addStep("java", "Java invocation");
    
    addSubStep("java", "nativeLib", "Native libraries");
    
    addStep("jre", "JRE");
    
    addSubStep("jre", "searchSequence", "Search sequence");
    
    addSubStep("jre", "vmType", "Preferred VM");
    
    addStep("splashScreen", "Splash screen");
    
    addSubStep("splashScreen", "textLines", "Text lines");
    
    addStep("messages", "Messages");
    
    addStep("compile", "Compile executable");
    
    addStep("finished", "Finished");
  }
  
  @Override
  protected boolean isStepListEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean canJumpTo(String id)
  {
    // The compile step can never be picked from the step list; it is entered through
    // requestCompile or navigation.
    if (id.equals("compile")) {
      return false;
    }
    return super.canJumpTo(id);
  }
  
  @Override
  protected JComponent createSidePanel()
  {
    return new JLabel(BACKGROUND_ICON);
  }
  
  protected void createSteps()
  {
    // Every page receives this wizard as its owner, which WizardStep.getWizard casts back.
    this.welcomeStep = new WelcomeStep(this);
    this.projectTypeStep = new ProjectTypeStep(this);
    this.applicationStep = new ApplicationStep(this);
    // The executable and version info steps use default subclasses of their declared field types.
    this.executableStep = new DefaultExecutableStep(this);
    this.redirectionStep = new RedirectionStep(this);
    this.serviceStep = new ServiceStep(this);
    this.versionInfoStep = new DefaultVersionInfoStep(this);
    this.win64Step = new Win64Step(this);
    this.manifestStep = new ManifestStep(this);
    this.javaStep = new JavaStep(this);
    this.nativeLibStep = new NativeLibStep(this);
    this.jreStep = new JreStep(this);
    this.searchSequenceStep = new SearchSequenceStep(this);
    this.vmTypeStep = new VmTypeStep(this);
    this.splashScreenStep = new SplashScreenStep(this);
    this.textLinesStep = new TextLinesStep(this);
    this.messagesStep = new MessagesStep(this);
    this.compileStep = new CompileStep(this);
    this.finishedStep = new FinishedStep(this);
    
    // Each page is added and then bound to its id, in the same order as the step index.
    addPage(this.welcomeStep);
    assignStep(this.welcomeStep, "welcome");
    
    addPage(this.projectTypeStep);
    assignStep(this.projectTypeStep, "projectType");
    
    addPage(this.applicationStep);
    assignStep(this.applicationStep, "application");
    
    addPage(this.executableStep);
    assignStep(this.executableStep, "executable");
    
    addPage(this.redirectionStep);
    assignStep(this.redirectionStep, "redirection");
    
    addPage(this.serviceStep);
    assignStep(this.serviceStep, "service");
    
    addPage(this.versionInfoStep);
    assignStep(this.versionInfoStep, "versionInfo");
    
    addPage(this.win64Step);
    assignStep(this.win64Step, "win64");
    
    addPage(this.manifestStep);
    assignStep(this.manifestStep, "manifest");
    
    addPage(this.javaStep);
    assignStep(this.javaStep, "java");
    
    addPage(this.nativeLibStep);
    assignStep(this.nativeLibStep, "nativeLib");
    
    addPage(this.jreStep);
    assignStep(this.jreStep, "jre");
    
    addPage(this.searchSequenceStep);
    assignStep(this.searchSequenceStep, "searchSequence");
    
    addPage(this.vmTypeStep);
    assignStep(this.vmTypeStep, "vmType");
    
    addPage(this.splashScreenStep);
    assignStep(this.splashScreenStep, "splashScreen");
    
    addPage(this.textLinesStep);
    assignStep(this.textLinesStep, "textLines");
    
    addPage(this.messagesStep);
    assignStep(this.messagesStep, "messages");
    
    addPage(this.compileStep);
    
    addPage(this.finishedStep);
  }
  
  @Override
  protected int getDefaultWidth()
  {
    return WIDTH;
  }
  
  @Override
  protected int getDefaultHeight()
  {
    return HEIGHT;
  }
  
  @Override
  protected String getPreviousStep(String stepId)
  {
    // Going back from the finished step lands on the compile step, which shows it again.
    if (stepId.equals("finished")) {
      return "compile";
    }
    return super.getPreviousStep(stepId);
  }
}
