/*
 * Handles the service list, start and stop subcommands, writing every result line to the next
 * command in the chain. setOptions must run before println, because it stores the first option as
 * the mode; println ignores its input line and dispatches on that mode. Start and stop look the
 * service up by name in the service manager's array and act only when its state code matches. Each
 * call reports exactly one line for start or stop, or one line per service for list.
 */
package corelogic.servlet.command.cmd;

import fenlevex.CoreApplication;
import fenlevex.service.Service;

import corelogic.servlet.command.cmd.base.FrameworkCommand;

/**
 * 에) service list, service start Noti, service stop Noti
 */
public class ServiceCmd extends FrameworkCommand {

	private String mode;

	public void setOptions(String[] options) {
		// Requires a non-empty options array: the first element becomes the subcommand, and the
		// full array still goes to the base class so options[1] stays available as the service
		// name.
		mode = options[0];
		super.setOptions(options);
	}

	public void println(String msg) {
		if ("list".equals(mode)) {
			listServices();
		} else if ("start".equals(mode)) {
			startService();
		} else if ("stop".equals(mode)) {
			stopService();
		} else {
			nextCommand.println(mode + " not found");
		}
	}

	private void listServices() {
		Service[] services = CoreApplication.getInstance().getServiceManager()
				.getServiceArray();
		for (Service svc : services) {
			// Each service becomes one HTML table row holding its status, name and implementing
			// class, plus START and STOP buttons whose handler q(...) sends the matching "service
			// start <name>" or "service stop <name>" text.
			nextCommand
					.println("<tr><td>"
							+ svc.getStatusText()
							+ "</td><td>"
							+ svc.getName()
							+ "</td><td>"
							+ svc.getClass().getName()
							+ "</td><td><input type='button' value='START' onclick='q(\"service start "
							+ svc.getName()
							+ "\")'/><input type='button' value='STOP' onclick='q(\"service stop "
							+ svc.getName() + "\")'/></td></tr>");
		}
	}

	private void stopService() {
		Service[] services = CoreApplication.getInstance().getServiceManager()
				.getServiceArray();
		// Start and stop both need a second option naming the service, and the first name match
		// ends the search.
		String serviceName = options[1];
		for (Service svc : services) {
			if (serviceName.equals(svc.getName())) {
				try {
					// 2 : 실행 중
					if (svc.getState() == 2) {
						svc.stop();
						nextCommand.println(svc.getName() + " "
								+ svc.getStatusText());
					} else {
						nextCommand.println(svc.getName()
								+ " not running : " + svc.getStatusText());
					}
					// Returning here, or after a failure, skips the final not-found line.
					return;
				} catch (Exception e) {
					nextCommand.println(svc.getName() + " stop fail "
							+ e.getMessage());
					return;
				}
			}
		}
		nextCommand.println(serviceName + " not found");
	}

	private void startService() {
		Service[] services = CoreApplication.getInstance().getServiceManager()
				.getServiceArray();
		String serviceName = options[1];
		for (Service svc : services) {
			if (serviceName.equals(svc.getName())) {
				try {
					// 0 : 정지 상태
					if (svc.getState() == 0) {
						svc.start();
						nextCommand.println(svc.getName() + " "
								+ svc.getStatusText());
					} else {
						nextCommand.println(svc.getName()
								+ " not stopped : " + svc.getStatusText());
					}
					return;
				} catch (Exception e) {
					nextCommand.println(svc.getName() + " start fail "
							+ e.getMessage());
					return;
				}
			}
		}
		nextCommand.println(serviceName + " not found");
	}

}
