// Stand-in for the host platform's task schedule dialog: the property configurators registered for task schedules.
package org.jkiss.dbeaver.ui.task;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.task.DBTTaskScheduleConfiguration;
import org.jkiss.dbeaver.registry.configurator.UIPropertyConfiguratorDescriptor;
import org.jkiss.dbeaver.registry.configurator.UIPropertyConfiguratorRegistry;
import org.jkiss.dbeaver.registry.task.TaskImpl;
import org.jkiss.dbeaver.ui.IObjectPropertyConfigurator;
import org.jkiss.dbeaver.ui.UIUtils;

public class TaskScheduleDialog extends Dialog {

    private static final Log log = Log.getLog(TaskScheduleDialog.class);

    private final TaskImpl task;
    private final DBTTaskScheduleConfiguration configuration;
    private final List<IObjectPropertyConfigurator<DBTTaskScheduleConfiguration, DBTTaskScheduleConfiguration>> configurators = new ArrayList<>();

    public TaskScheduleDialog(Shell parentShell, TaskImpl task, DBTTaskScheduleConfiguration configuration) {
        super(parentShell);
        this.task = task;
        this.configuration = configuration;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Schedule task '" + task.getName() + "'");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        for (UIPropertyConfiguratorDescriptor descriptor : UIPropertyConfiguratorRegistry.getInstance()
            .getDescriptors(DBTTaskScheduleConfiguration.class.getName())) {
            try {
                IObjectPropertyConfigurator<DBTTaskScheduleConfiguration, DBTTaskScheduleConfiguration> configurator = descriptor.createConfigurator();
                configurator.createControl(UIUtils.createComposite(area, 1), configuration, () -> {});
                configurators.add(configurator);
            } catch (Exception e) {
                log.error("Error creating schedule configurator", e);
            }
        }
        if (configurators.isEmpty()) {
            UIUtils.createLabel(area, "No schedule settings are available");
        }
        return area;
    }

    @Override
    protected void okPressed() {
        for (IObjectPropertyConfigurator<DBTTaskScheduleConfiguration, DBTTaskScheduleConfiguration> configurator : configurators) {
            configurator.saveSettings(configuration);
        }
        super.okPressed();
    }
}
