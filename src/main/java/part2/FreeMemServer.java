/*
 * Runs a single-threaded TCP server on port 4444 that answers each connection with the JVM's total
 * and free memory in bytes, as two text lines, then closes the connection. Logging is set up
 * first, and the server still starts if that setup throws.
 */
package part2;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class FreeMemServer {
    public static void main(String[] args) {
        Logger theLogger = Logger.getLogger(FreeMemServer.class.getName());
        
        try {
            // With parent handlers off, records reach only the file handler added below, and none
            // are logged if the handler cannot be created.
            theLogger.setUseParentHandlers(false);
            FileHandler fileHandler = new FileHandler("logs/mylog.txt");
            SimpleFormatter formatter = new SimpleFormatter();
            fileHandler.setFormatter(formatter);
            theLogger.addHandler(fileHandler);
            fileHandler.setLevel(Level.FINE); // Handler accepts FINE and all higher levels
            // The logger checks the level before its handlers do, so this must also be FINE for
            // the FINE message below to be written.
            theLogger.setLevel(Level.FINE);
        } catch (Exception e) {
            System.out.println("Unable to configure logger");
        }
        
        try
        {
            ServerSocket aServer = new ServerSocket(4444);
            theLogger.fine("Server socket created with port 4444");
            
            while(true)
            {
                // Blocks until a client connects, so clients are served one at a time in arrival
                // order.
                Socket aSocket = aServer.accept();
                theLogger.info("Request accepted");
                try
                {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(aSocket.getOutputStream()));
                    Runtime runtime = Runtime.getRuntime();
                    String total = "Total memory = " + runtime.totalMemory();
                    String free = "Free memory = " + runtime.freeMemory();
                    writer.write(total);
                    writer.newLine();
                    writer.write(free);
                    // Closing flushes the buffer, so nothing is sent before this; the second line has
                    // no trailing newline.
                    writer.close();

                    aSocket.close();
                    theLogger.info("Request completed");
                }
                catch(IOException e)
                {
                    // An error with one client ends only its request.
                    theLogger.severe("Error: " + e.getMessage());
                    aSocket.close();
                }
            }
        }
        catch(Exception e)
        {
            // An exception from the server socket leaves the loop and ends the server.
            theLogger.severe("Error: " + e.getMessage());
        }
        
    }
}
