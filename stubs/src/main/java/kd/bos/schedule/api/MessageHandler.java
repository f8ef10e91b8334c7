// Stands in for the host platform: receives what a scheduled task reports.
package kd.bos.schedule.api;

public interface MessageHandler {
}
