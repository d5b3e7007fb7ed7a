/*
 * Starts the robot thread, waits for one line or the end of standard input, then stops the thread.
 */
package app;

import helper.RobotThread;

import java.util.Scanner;

public class Main {
    public static void main(String[] args) {
        RobotThread robotThread = new RobotThread();
        robotThread.startThread();
        Scanner scanner = new Scanner(System.in);
        if (scanner.hasNextLine()) {
            scanner.nextLine();
        }
        robotThread.stopThread();
    }
}
