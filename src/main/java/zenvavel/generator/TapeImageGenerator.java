/*
 * Runs as a background job that turns an instruction array into tape image bytes through
 * TapeImagePWMGenerator. It then either writes them to a new file or appends them to an existing
 * one, and can afterwards run an external command on that file. Progress moves through the phases
 * initial, chunks, write and terminal, which getStatusPercent reads from another thread together
 * with the volatile write counters. The job ends with exactly one WorkSynchronizer.terminateWork
 * call, with code 0 for done, 1 for an error recorded in errorMessage, or 2 for cancelled.
 * Cancelling only stores a cancel type, which run checks before starting and postProcess checks
 * while polling the command.
 */
package zenvavel.generator;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.logging.Level;

import zenvavel.Zenvavel;
import zenvavel.ZenvavelUtils;
import zenvavel.WorkSynchronizer;
import zenvavel.gencas.CLIWorkSynchronizer;
import zenvavel.project.ProjectItem;

public class TapeImageGenerator implements Runnable , WorkSource {
  
  private enum Phase {
    initial,
    chunks,
    write,
    terminal
  }
  
  private final boolean postProcessingEnabled;

  /**
   * Volatile because run changes it while getStatusPercent is polled from another thread.
   */
  private volatile TapeImageGenerator.Phase processingPhase;
  
  // 3 - not cancelled (CANCEL_NO)
  // 2 - cancelled (CANCEL_ALL)
  //
  private int cancelType=CANCEL_NO;
  private String errorMessage=null;
  /**
   * The instruction program handed unchanged to TapeImagePWMGenerator.
   */
  private final int instr[];
  private final ProjectItem projectItem;
  private final boolean renameToCas;
  private boolean postProcessingRun=false;
  /**
   * When true, the data is generated and counted, but no file is written and no post-processing
   * command runs.
   */
  private final boolean isDummy;
  /**
   * Set to the number of generated output bytes, even in dummy mode.
   */
  private long numberOfSamples;
  private final int sampleRate;
  private final String postProcessingCommand;
  private final boolean autoCreateTemp;
  private final boolean cliMode;
  private final boolean appendMode;
  private TapeImagePWMGenerator pwmGenerator;
  /**
   * Count of bytes already written, compared with outFileLength to report the write phase
   * progress.
   */
  private volatile int outFilePos;
  private volatile int outFileLength;


  public TapeImageGenerator(int instr[],
                              ProjectItem api,
                              boolean rename,
                              boolean postProEnabled,
                              boolean dummy,
                              int sampleRate,
                              boolean autoCreateTemp,
                              String postProcessingCommand,
                              boolean cliMode,
                              boolean appendMode) 
  {
    this.instr=instr;
    this.projectItem = api;
    this.renameToCas=rename;
    this.postProcessingEnabled = postProEnabled;
    this.isDummy=dummy;
    this.numberOfSamples=0;
    this.sampleRate=sampleRate;
    this.postProcessingCommand=postProcessingCommand;
    this.autoCreateTemp =autoCreateTemp;
    this.cliMode=cliMode;
    this.pwmGenerator=null;
    this.processingPhase = TapeImageGenerator.Phase.initial;
    this.outFilePos = 0;
    this.outFileLength = 0;
    this.appendMode = appendMode;
    
  }
  
  
  @Override
  public void run() {
    WorkSynchronizer sync;
    
    // In command-line mode a fresh CLIWorkSynchronizer is used in place of the application's
    // shared one.
    if (cliMode) {
      sync = new CLIWorkSynchronizer();
    } else {
      sync = Zenvavel.getInstance().getSync();
    }
    
    // A job cancelled before it starts ends at once with code 2 and generates nothing.
    if (cancelType != CANCEL_NO) {
      sync.terminateWork(this,2);
      return;
    }
    
    sync.signalMainLoop(this);
    
    try {
      
      int[] casData = null ;
      // The generator is assigned before the phase becomes chunks, so getStatusPercent never calls
      // getPercent on a null generator.
      pwmGenerator = new TapeImagePWMGenerator(instr,sampleRate, appendMode );
      this.processingPhase = TapeImageGenerator.Phase.chunks;
      casData = pwmGenerator.getData();
      // getData returns null when generation throws, for example when the program runs past the
      // end of instr.
      if (casData == null) {
        errorMessage="Tape image data not created";
        sync.terminateWork(this, 1);
        return;
      }
      
      numberOfSamples = casData.length;
      
      String fname = projectItem.getOutFile();
      boolean forceFileErase = false;
      // With post-processing on, no output name and automatic temporary files allowed, the data
      // goes to a temporary file that is erased after the command. In dummy mode fname stays
      // empty. Otherwise, if requested, the extension becomes ".cas" and the synchronizer is told
      // the new name.
      if (postProcessingEnabled && fname.isEmpty() && autoCreateTemp) {
        if (!isDummy) {
          fname = File.createTempFile("tscas", "tscas").getAbsolutePath();
          forceFileErase = true;
        }
      } else
        if (renameToCas) {
          fname = ZenvavelUtils.changeFileExtension(fname, ".cas");
          sync.SetWorkOutputFile(this,fname);
        } 
            
      if (!isDummy) {
        
        FileOutputStream fos=null;
        BufferedOutputStream bos =null;
        DataOutputStream dos = null;
        RandomAccessFile raf = null;

        try {
          
          // Without append mode, FileOutputStream creates or truncates the file. writeByte keeps
          // only the low 8 bits of each int.
          if (!appendMode) {
            
            fos = new FileOutputStream(fname);
            bos = new BufferedOutputStream(fos);
            dos = new DataOutputStream(bos);

            outFilePos = 0;
            outFileLength = casData.length;
            this.processingPhase = TapeImageGenerator.Phase.write;
            for (int i=0;i<casData.length;i++) {
              outFilePos++;
              dos.writeByte(casData[i]);
            }            
            dos.close();
            
          } else {
            
            outFilePos = 0;
            outFileLength = casData.length;
            this.processingPhase = TapeImageGenerator.Phase.write;
            // In append mode the file is opened read-write and positioned at its end, so existing
            // content is kept. RandomAccessFile.write also keeps only the low 8 bits.
            raf = new RandomAccessFile(fname, "rw");
            raf.seek(raf.length());
            for (int i=0;i<casData.length;i++) {
              raf.write(casData[i]);
              outFilePos++;
            }                        
            raf.close();
            
          }


          
          // Set before post-processing, so progress already reads 100 while the external command
          // runs.
          processingPhase = Phase.terminal;
           
        } catch (IOException e) {
          // A write failure is reported with code 1 and returns early, so the post-processing
          // command is not run.
          try { if (dos!=null) dos.close(); } catch (Exception ee) {}
          try { if (raf!=null) raf.close(); } catch (Exception ee) {}
          Zenvavel.getLog().log(Level.SEVERE, e.getMessage(),e);
          errorMessage = "Unable to write tape image: "+ZenvavelUtils.getExceptionMessage(e);
          sync.terminateWork(this,1);
          return;
        }
        
        // run post processing command if enabled... 
        postProcess(fname, forceFileErase);
       
      } // if (!isDummy)
            
    } catch (IOException e) {
      // Reached when the temporary file cannot be created. It is reported with code 1 and returns
      // early.
      Zenvavel.getLog().log(Level.SEVERE, e.getMessage(),e);
      errorMessage = ZenvavelUtils.getExceptionMessage(e);
      sync.terminateWork(this,1);
      return;
    }
    
    // Code 0 when no cancel was requested and 2 otherwise.
    sync.terminateWork(this, cancelType == CANCEL_NO ? 0 : 2);
    
  }

  @Override
  public void cancelOperation(int cancelType) {
    this.cancelType=cancelType;
  }

  @Override
  public int getStatusPercent() {
    
    // Generation fills 0 to 50 percent and writing fills 50 to 100. For example, a generator at
    // 60% gives 30, and 250 of 1000 bytes written gives 50 + (int)12.5 = 62.
    switch (processingPhase) {
      case  initial:
        return 0;       
      case chunks:
        return pwmGenerator.getPercent()/2;
      case write:
        {
          // Avoids a division by zero when there is no data to write.
          if (this.outFileLength == 0) return 75;
          float p;
          p = (float)this.outFilePos/this.outFileLength;
          p = p *50f;
          return 50 + (int)p;
        } 
      case terminal:
        return 100;
    }

    // Needed by the compiler, because the switch has no default branch.
    return 50;
  }

  @Override
  public int getCancelledType() {
    return cancelType;
  }

  @Override
  public String getOutputFile() {
    return projectItem.getOutFile();
  }

  @Override
  public String getInputFile() {
    if (projectItem!=null && projectItem.getInFile()!=null) return projectItem.getInFile();
    return "";
  }

  @Override
  public String getErrorMessage() {
    return errorMessage;
  }

  @Override
  public synchronized void unPause() {
  }

  public long getNumberOfSamples() {
    return numberOfSamples;
  }
  
  /**
   * Runs the command only when post-processing is enabled and the command is non-empty. A leading
   * "!" is removed and means the output file is deleted once the command exits, and a temporary
   * output file is always deleted. The placeholders are filled from the output file's path before
   * the command runs.
   */
  void postProcess(String fname, boolean forceErase) {
    if (!postProcessingEnabled) return;
    if (postProcessingCommand.isEmpty()) return;
    
    postProcessingRun = true;
    String effMask = postProcessingCommand;
    
    boolean deleteInput=false;
    if (postProcessingCommand.startsWith("!")) {
      deleteInput=true;
      effMask=postProcessingCommand.substring(1);
    }
    
    if (forceErase) deleteInput = true;
    
    File fOutFile = new File(fname);       
    File fOutDir = fOutFile.getAbsoluteFile().getParentFile();
    String s_ofne = fOutFile.getName();
    String s_od = fOutDir.getAbsolutePath();
    String s_ods=fOutDir.getAbsolutePath()+Zenvavel.SP;
    int j = s_ofne.lastIndexOf('.');
    // Strips everything from the last dot onward, so "program.cas" gives "program" and a name with
    // no dot is kept whole.
    String s_ofn = j < 0 ? s_ofne : s_ofne.substring(0, j);
    
    effMask = effMask.replace("%OFNE%",s_ofne);
    effMask = effMask.replace("%OD%",s_od);
    effMask = effMask.replace("%ODS%",s_ods);
    effMask = effMask.replace("%OFN%",s_ofn);
    
    /*
    1)  %OFNE%  -  output file name with file extension  (ex.:"program.cas")
    2)  %OD%   -  output directory (without final space or slash or backslash) (ex.:"C:\ProgCAS")
    3)  %ODS%  -  output directory with space (without final slash or backslash)(ex.:"C:\ProgCAS ")
    4)  %OFN%  -  output file name (without file extension) (ex.:"program")

     */      
        
    Zenvavel.getLog().log(Level.INFO, String.format("Executing command (%s)", effMask));
    
    try {
      // Runtime.exec with a single string splits the command on whitespace and starts it directly,
      // without a shell.
      Process proc = Runtime.getRuntime().exec(effMask);

      // Both output streams are drained on their own threads so the child process cannot stall on
      // a full pipe.
      StreamReaderThread t1 = new StreamReaderThread(proc.getErrorStream());
      StreamReaderThread t2 = new StreamReaderThread(proc.getInputStream());
      t1.start(); t2.start();
      
      // Checks every 500 ms. When the process has exited, the reader threads get up to 10 s each,
      // a non-zero exit code is logged, and the file is deleted if requested. A cancel request
      // leaves the loop and destroys the process, and the file is not deleted on that path.
      while (true) {
        if (!proc.isAlive()) {
          t1.join(10000);
          t2.join(10000);
          int rc = proc.exitValue();
          if (rc!=0) Zenvavel.getLog().log(Level.WARNING, String.format("Command returned nozero value: %d",rc));
          if (deleteInput) fOutFile.delete();
          return;
        }
        Thread.sleep(500);
        if (cancelType==CANCEL_NO) {
        } else {
          break;
        }
      }
      
      proc.destroy();
      
      t1.join(10000);
      t2.join(10000);
      
    } catch (Exception e) {
      Zenvavel.getLog().log(Level.SEVERE, e.getMessage(),e);  
    } finally {
      // Runs on both the exit path and the cancel path, so the flag is true only while a command
      // is being run.
      postProcessingRun=false;
    }
    
  }
  
  /**
   * Reads a child process stream line by line until it ends and discards the text. Read errors are
   * only logged.
   */
  private static class StreamReaderThread extends Thread {

    private final InputStream is;

    StreamReaderThread(InputStream is) {
      this.is = is;
    }

    @Override
    public void run() {
      try {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader bfr = new BufferedReader(isr);
        String line = null;
        // drain the stream so the process does not block
        while ((line = bfr.readLine()) != null) {
        }
        bfr.close();
        isr.close();
      } catch (IOException ioe) {
        Zenvavel.getLog().log(Level.SEVERE, ioe.getMessage(),ioe);  
      }
    }
  }
  
}
