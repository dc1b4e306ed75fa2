/*
 * Base class for every wizard page. It ties each page to its owning ConfigWizard, refreshes the
 * page on config changes, and forwards compile requests and chooser lookups to the wizard.
 */
package com.melmedor.wizard;

import com.welneria.internal.wizard.WizardPage;
import com.melmedor.config.ConfigChange;
import com.melmedor.config.ConfigListener;
import com.melmedor.config.ProjectConfig;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public abstract class WizardStep
  extends WizardPage
  implements ConfigListener
{
  public WizardStep(ConfigWizard wizard, String id)
  {
    super(wizard, id);
  }
  
  @Override
  public void configChanged(ConfigChange change)
  {
    // Only changes flagged as needing a refresh reload the page.
    if (change.requiresRefresh()) {
      refresh();
    }
  }
  
  @Override
  public void onCompileRequested()
  {
    getWizard().requestCompile(this);
  }
  
  @Override
  protected void initialize()
  {
    // Registration follows base initialization, and the page listens to the wizard's config store
    // from then on.
    super.initialize();
    getWizard().addConfigListener(this);
  }
  
  public ConfigWizard getWizard()
  {
    // The constructor accepts only a ConfigWizard, so this cast holds for the owner passed there.
    return (ConfigWizard)getOwnerWizard();
  }
  
  protected ProjectConfig getConfig()
  {
    return getWizard().getConfig();
  }
  
  protected File getProjectFile()
  {
    return getWizard().getProjectFile();
  }
  
  protected void setProjectFile(File projectFile)
  {
    getWizard().setProjectFile(projectFile);
  }
  
  @Nullable
  public FileChooser getFileChooser(boolean wizardMode)
  {
    // May return null, as ConfigWizard's own factory does, so callers must handle null.
    return getWizard().createFileChooser(wizardMode);
  }
  
  @Nullable
  public DirectoryChooser getDirectoryChooser(boolean wizardMode)
  {
    return getWizard().createDirectoryChooser(wizardMode);
  }
}
