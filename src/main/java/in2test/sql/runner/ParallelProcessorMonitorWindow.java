/*
 * A Swing window that shows a live status line for each reported task, plus the memory use. Worker
 * code reports a task's state by calling showStatus with its thread name. A background thread
 * calls showStatus with an empty name every 500 ms, and that call redraws the text. Each
 * showStatus call queues its work with invokeLater, so the map and the text area are changed on
 * the event dispatch thread, in the order the calls were made. The loop ends when started becomes
 * false or the frame is disposed.
 */
package in2test.sql.runner;

import in2test.util.TimeCounter;
import in2test.util.VirtualMemory;
import in2test.util.ui.UIGroupSplit;
import in2test.util.ui.UIInput;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ParallelProcessorMonitorWindow extends JPanel implements ActionListener 
{
	protected JFrame frame = null;

	/**
	 * Each refresh replaces the whole content of this area with the rebuilt status text.
	 */
	public UIInput threadDisplay = new UIInput("Threads", new JTextArea(50,45), -1, "", 0, this);
	public UIInput logDisplay = new UIInput("Log", new JTextArea(55,5), -1, "", 0, null);
	public UIGroupSplit rulesSplit = new UIGroupSplit("", threadDisplay, logDisplay, true, this);

	/**
	 * Keyed by thread name. The LinkedHashMap keeps tasks in the order they were first reported,
	 * which is the order of the displayed lines. showStatus reads and writes it only inside
	 * runnables run on the event thread.
	 */
	public transient Map allTasks = new LinkedHashMap();
	/**
	 * Starts true so the loop runs as soon as monitor() starts. It is volatile so the monitor
	 * thread sees setStarted(false).
	 */
	public volatile boolean started = true;

	public ParallelProcessorMonitorWindow(String title)
	{
		JFrame.setDefaultLookAndFeelDecorated(true);
		frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));		 
		setAlignmentX(Component.LEFT_ALIGNMENT);

		/* set the title  */
		frame.setTitle(title);
		
		/* set the gui */
		frame.setContentPane(this);
		
		/* display the window */
		frame.pack();
		frame.setVisible(true);
   	frame.show();
   	
   	// This runs after the frame is packed and shown, because the loop stops once
   	// frame.isDisplayable() is false, and it would be false before pack.
   	monitor();
	}

	public void actionPerformed(ActionEvent e) 
	{
	}

	private void monitor()
	{
		Thread doMonitor = new Thread()
		{
			public void run()
			{
				// The flag is checked only after each refresh, so setStarted(false) or closing the
				// window stops the loop within about 500 ms plus one last refresh.
				while(started && frame.isDisplayable())
				{
					TimeCounter.sleep(500);
					showStatus("","","",true);
				}
			}
		};
		
		doMonitor.start();
	}
	
	/**
	 * globalTimer runs while the task is active and is paused while it waits, giving the a: and w:
	 * figures. stateTimer counts from the task's last report, giving c:.
	 */
	private class MonitoredObject
	{
		private String threadName;
		private String additionalId;
		private String message;
		private TimeCounter globalTimer;
		private TimeCounter stateTimer;
		
		public MonitoredObject(String threadName, String additionalId, String message, boolean active)
		{
			this.threadName = threadName;
			this.additionalId = additionalId;
			this.message = message;
			this.globalTimer = new TimeCounter();
			this.stateTimer = new TimeCounter();
			
			// A task first reported as inactive starts with its active time frozen at zero.
			if(!active)
				globalTimer.pause();
		}
		
		public String toString()
		{
			// Times are whole seconds from integer division; for example, 12999 ms shows as a:12.
			return threadName + " " + additionalId + " " + 
			       "(a:" + globalTimer.getMilliSeconds()/1000 + " w:" + globalTimer.getPausedMilliSeconds()/1000 + ") " + 
			       message;
		}
	}
	
	public synchronized void setStarted(boolean started)
	{
		this.started = started;
	}
	
	public synchronized void close()
	{
		frame.dispose();
	}
	
	/**
	 * A non-empty threadName records or updates that task. An empty threadName redraws the
	 * display, and the other arguments are then ignored.
	 */
	public synchronized void showStatus(final String threadName, final String additionalId, final String message, final boolean active) 
	{	
		Runnable doWorkRunnable = new Runnable() 
		{
			public void run() 
			{
				if(! threadName.equals(""))
				{
					if(allTasks.containsKey(threadName))
					{				
						MonitoredObject task = (MonitoredObject) allTasks.get(threadName);
						// additionalId keeps the value from the task's first report. Later reports
						// change only the message and the timers.
						task.message = message;
						
						if(active)
							task.globalTimer.resume();
						else
							task.globalTimer.pause();

						// Every report restarts the state timer, so c: shows the seconds since the
						// task last reported.
						task.stateTimer.reset();
						// obtener el objeto del diccionario de Objetos
						// cambiar el estado y el mensaje
						// cambiar el timer global a activo o pasoso
						// reiniciar el timer de estados para que este en cero
					}
					else
					{
						allTasks.put(threadName, new MonitoredObject(threadName, additionalId, message, active));
					}
				}
				else
				{
					// The values are copied to an array before the text is built, so the redraw
					// works on a fixed list of tasks.
					MonitoredObject[] allObjs = (MonitoredObject[]) allTasks.values().toArray(new MonitoredObject[0]);
					VirtualMemory vm = new VirtualMemory();
					StringBuilder text = new StringBuilder();
					text.append("Memory: " + vm.getMemoryUsed() + "%\n");

					for(int i=0 ; i<allObjs.length ; i++)
					{
						String progress = " (c:" + allObjs[i].stateTimer.getMilliSeconds()/1000 + ")";

						text.append(allObjs[i].toString() + " " + progress + "\n");
					}
					threadDisplay.setText(text.toString());
					// dibujar (concatenar) todos los objetos monitoreados
				}
			}
		};

		// The work runs later on the event thread. Because synchronized covers only the queuing,
		// the method returns before the map is updated.
		SwingUtilities.invokeLater(doWorkRunnable);			
	}
}
