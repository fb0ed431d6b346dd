/*
 * Classifies 16-bit little-endian PCM audio as talk or silence, in frames of 160 bytes (80
 * samples), against an adaptive threshold. processBuffer splits buffers into frames for
 * processFrame. processFrame measures a level, may apply automatic gain, decides the state, and
 * moves the threshold toward the gap between observed talk and silence levels. isTalking and
 * getVadResult report that state, or silence once no buffer has arrived for over a second. Each
 * analysed frame's level is also added to totals on the shared session and, for inbound audio, on
 * the linked channel.
 */
package app.audio;

import android.os.SystemClock;

public final class VadDetector
{
   /**
    * Raised by processBuffer for bad buffer lengths and by processFrame for unusable levels; while
    * it is positive, processFrame skips detection.
    */
   public int invalidFrames = 0;
   public ApiServer session = null;
   public boolean outbound;
   public String tag;
   /**
    * Any value other than 80 makes the first analysed frame set the frame counts below.
    */
   public int frameSize = -2; //assign invalid value to enable adjust
   /**
    * At or below 0, processBuffer reports talk without analysis. Modes 3 and 5 enable automatic
    * gain. When gain runs in mode 3, the frame is reported as talk straight after it.
    */
   public int mode; // 0 disabled
   public long modeChangeTime = ApiServer.nowMillis(); //time of last mode change
   /**
    * Start of the 30-second window in which modeChangeCount counts flips.
    */
   public long modeWindowStart = ApiServer.nowMillis(); //time of first change in the rolling window
   public int modeChangeCount=0; //number of recent mode changes
   public int modeChanges=0; //number of mode changes
   /**
    * Set by the first frame that reaches detection; the step size and the correction window both
    * depend on the time since then.
    */
   public long startTime=0;              ///process start
   public int thresholdChanges = 0;
   /**
    * Despite the names, the count used depends on the current state: minTalkFrames frames are
    * needed to leave talk, and minSilenceFrames frames to leave silence.
    */
   public int minSilenceFrames = 0; //sustain time before state change
   public int minTalkFrames = 0; //sustain time before state change
   public int baseFrames = 0;
   public boolean talking = false;
   public int vadResult = 0; // 2 talk / 1 unknown, probably talk / -1 unknown, probably silence / -2 silence
   public int lastResult = 0;
   public int transitionCount = 0;    //count to detect transition
   public int threshold = 0;              ///actual silence/talk level threshold used for aprroximation
   /**
    * Integer.MAX_VALUE means no voice frame has been seen since the statistics were last reset.
    */
   public int minLevel = Integer.MAX_VALUE;              ///min signal level for threshold approximation
   public int maxSilence = 0;             ///max signal level for threshold approximation
   public int signalCount = 0;            ///number of signal levels for threshold approximation
   public int silenceCount= 0;    ///number of silence levels for threshold approximation
   /**
    * Multiplier applied to samples in place, kept between 0.25 and 4.
    */
   public float gain = 1; 
   public long gainWindow = 3000; // milliseconds
   public long lastGainUpdate = ApiServer.nowMillis();
   public long sampleCount = 0;
   public long levelSum = 0;
   /**
    * Reference level taken from the first gain window; later windows compare against it without
    * changing it.
    */
   public float averageLevel = -1000;  //-1000 means undefined
   /**
    * Inbound frames add their level to link.channel when the session has links.
    */
   public AudioDevice link = null;
   public long lastPacketTime=0; //time of last processBuffer call
   public int vadStatus=-1; ///internal vad status, 0 not talking due to timeout, 1 vad status restored because audio start
   /**
    * Created on the first frame and restarted on every flip; until it expires, frames are reported
    * as talk without analysis.
    */
   public VadTimer vadTimer = null;
   public VadTimer invalidLengthTimer = null;
   public VadTimer unusableTimer = null;
   /**
    * Holds the mean absolute amplitude partway through processFrame, then the combined level that
    * is compared with threshold.
    */
   public int currentLevel = 0; //signal level of the current frame
   
   /**
    * Size of the small threshold nudges. It is 3 while there are under 2 flips and under 200
    * changes in the first 10 s, 2 while there are under 6 flips and under 1000 changes within 40
    * s, and 1 otherwise. For example, 3 flips, 500 changes and 20 s give 2.
    */
   public int getStepSize(){    
       if ( modeChanges<=12 && thresholdChanges<=4000 && SystemClock.elapsedRealtime()-startTime <= 120000 ) { //optimise for initial behaviour
           if ( modeChanges<2 && thresholdChanges<200  && SystemClock.elapsedRealtime()-startTime < 10000  ) {
               return 3;
           }
           else if ( modeChanges<6 && thresholdChanges<1000 && SystemClock.elapsedRealtime()-startTime < 40000 ) {
               return 2;
           }
       }
       return 1;
   }
   
   /**
    * Returns the last decision unless the newest buffer is more than 1000 ms old. In that case it
    * reports silence and sets vadStatus to 0, and the first call after buffers resume sets it back
    * to 1. While lastPacketTime is 0, both branches are skipped.
    */
   public boolean isTalking() {
       if ( lastPacketTime!=0 && SystemClock.elapsedRealtime()-lastPacketTime > 1000 ) { //no audio after 1000ms we returns silence
           if ( vadStatus!=0 && session.logLevel>5 ) {
               log(6, "EVENT,vad status changed to silence because no packets received");
           }
           vadStatus = 0;
           return false;
       } else {
           if ( vadStatus==0 && lastPacketTime != 0 ) { // vad status restored because audio start
               if ( session.logLevel>5 ) {
                   log(6, "EVENT,vad status restored because packets receive" );
               }
               vadStatus=1;
           }
       }
       return talking;
   }
   
    /**
     * Uses the same staleness rule as isTalking but returns the graded result, giving -2 when the
     * audio is stale.
     */
    public int getVadResult() {
       if ( lastPacketTime!=0 && SystemClock.elapsedRealtime()-lastPacketTime > 1000 ) { //no audio after 1000ms we returns silence
           if ( vadStatus!=0 && session.logLevel>5 ) {
               log(6, "EVENT,vad status changed to silence because no packets received" );
           }
           vadStatus = 0;
           return -2;
       } else {
           if ( vadStatus == 0 && lastPacketTime != 0 ) { // vad status restored because audio start
               if ( session.logLevel>5 ) {
                   log(6, "EVENT,vad status restored because packets receive" );
               }
               vadStatus = 1;
           }
       }
       return vadResult;
    }
    
    ///return true if signal is talking
    public boolean processFrame(byte[] frame, int offset) {
       // Until the timer expires, each frame reports result 1 and skips measurement, statistics
       // and threshold updates.
       if ( vadTimer==null ) vadTimer = new VadTimer(session, 130, "VADprocess" );
       if (!vadTimer.isExpired()) {  // report talk until the process timer expires
           vadResult = 1;
           talking = true;
           return true;
       }

       // Runs once, because frameSize starts at -2. It fixes 80-sample frames; leaving silence
       // then needs 1 disagreeing frame, leaving talk needs 60, and baseFrames sizes the
       // correction window.
       if ( frameSize*2 != 160) {
            //init frame counts
            frameSize=80;
            minSilenceFrames = 1;
            minTalkFrames = 60;
            baseFrames = 80;
       }
       
       int maxValue= 0;
       int i=0;
        
       currentLevel = 0;
       int len = offset+160;
       int smp; //make negative values absolute
       for (i=offset; i < len; )
       {
           // Little-endian decode: the short cast keeps the high byte's sign, and the low byte is
           // masked to 0..255.
           smp = (short) (frame[i + 1] << 8 | frame[i] & 0xff);

           if ( (smp > 932735 || smp < -932735) && session.logLevel > 5 ) {
               log(6, "WARNING, invalid frame value: "+Integer.toString(smp) );
           }

           if (smp < 0) smp *= -1;

           // Each added term is non-negative, so the running sum never decreases and maxValue ends
           // equal to the total sum.
           currentLevel += smp;
           if (currentLevel > maxValue)
               maxValue = currentLevel;

           i += 2;
       }

       // Mean absolute amplitude; for example, a sum of 80,000 gives 1000.
       currentLevel /= 80;        // average signal level       
       // Outbound frames feed the session's talk totals and peak. Inbound frames feed its silence
       // totals and, with a linked channel, that channel's totals. Each path sets its own flag.
       if ( this.outbound ) {
           session.talkLevelSum += currentLevel;
           ++session.talkSampleCount;
           if ( currentLevel > session.talkPeakLevel ) {
               session.talkPeakLevel = currentLevel;
           }
           session.talkFlag = true;
       }
       else {                
           session.silenceLevelSum += currentLevel;
           ++session.silenceSampleCount;
           if ( currentLevel > session.silencePeakLevel ) {
               session.silencePeakLevel = currentLevel;
           }
           session.silenceFlag = true;     
           //medialog
           if (session.linkCount > 0 && link!=null && link.channel!=null ) {
                  link.channel.levelSum += currentLevel;
                  link.channel.sampleCount++;
                  if ( currentLevel > link.channel.peakLevel ) {
                      link.channel.peakLevel = currentLevel;
                  }
                  link.channel.levelFlag = true;
           }
       }

       // Root-mean-square distance of each signed sample from the mean absolute level computed
       // above.
       double sumDiff = 0;

       for (i = offset; i < len; )
       {
           int x = (short) (frame[i] & 0xff | frame[i + 1] << 8);
           sumDiff += Math.pow(x - currentLevel, 2.0);
           i += 2;
       }

       sumDiff /= 80;
       int diffVal = (int)Math.sqrt(sumDiff);

       // Combined level is (mean + deviation + maxValue/80) / 25, where maxValue/80 equals the
       // mean. For example, mean 1000 and deviation 500 give (1000 + 500 + 1000) / 25 = 100.
       currentLevel = (currentLevel + diffVal + (maxValue / 80)) / 25;
        
        
       if (currentLevel < 0 ) {
            if ( session.logLevel > 5 ) log(6, "WARNING,invalid level value: " + Integer.toString(currentLevel) );
            ++invalidFrames;
       } else if ( currentLevel> 932635 ) {
            ++invalidFrames;
            if ( invalidFrames==1 && session.logLevel>5 ) {
                 log(5, "WARNING,signal is unusable " + Integer.toString(currentLevel) );
            } 
       }
       
       // Each usable frame (level from 1 to 926999) lowers invalidFrames by up to 2, and a level
       // of 0 lowers nothing. While invalidFrames stays positive, the frame skips detection and
       // threshold updates.
       if ( invalidFrames>0 ) {
            if ( currentLevel< 927000 && currentLevel>0 ) {
                --invalidFrames;
                if ( invalidFrames > 0 ) invalidFrames--;
                if ( invalidFrames <= 0 && session.logLevel>5 ) {
                        log(5, "EVENT,signal return to usable " + Integer.toString(currentLevel) );
                }
            }
            
         if ( invalidFrames>0 ) {
               // Stays in talk if already talking. From silence, talk is forced only once the
               // lazily created timer has expired, and the timer is then restarted.
               if ( unusableTimer==null ) unusableTimer = new VadTimer(session, 10, "VADunusable" );
               if ( talking || unusableTimer.isExpired() ) {
                   if ( !talking ) {
                        unusableTimer.reset(); //continue / reset again
                   }
                   vadResult = 1;
                   talking = true;
               }
            return talking;
         }
       } //unusable signal
        
       
      // Gain adapts only in modes 3 and 5, and only while the session is verbose or has pending
      // calls.
      if ( mode==3 || mode==5 ) {
         if ( session.isVerbose() || session.pendingCalls>0 ) {
            // At most 10000 levels are summed per window.
            if ( sampleCount < 10000 ) {
                levelSum += currentLevel;
                sampleCount++;
            }         
            if ( SystemClock.elapsedRealtime()-lastGainUpdate > gainWindow && sampleCount > 0 ) {
               lastGainUpdate = SystemClock.elapsedRealtime();
               int newLevel;
               // The sum is divided by the window length in ms, not by sampleCount. For example,
               // 300 frames of level 100 over 3000 ms give 30000 / 3000 = 10.
               newLevel = (int) (levelSum / gainWindow);
               levelSum = 0;
               sampleCount = 0;
               if ( averageLevel < -999 ) {
                   averageLevel = newLevel;
               } else {
                     // levelrate is the reference level over the new level. If it is more than 0.2
                     // away from gain, gain moves 20% toward it and the window becomes 8 s. For
                     // example, reference 20 and new 10 give 2.0 against gain 1, so gain becomes
                     // 1.2.
                     float levelrate = averageLevel/newLevel;               
                     if ( levelrate - gain > 0.2 || levelrate - gain < -0.2 ) {
                         //adjust gain
                         if ( levelrate > gain ) {
                             gain *= 1.2;
                         }
                         else if ( levelrate < gain ) {
                             gain *= 0.8;
                         }
                         gainWindow = 8000;
                         if ( gain > 4) {
                             gain = 4;
                         } else if ( gain < 0.25 ) {
                             gain = 0.25f;
                         }
                         if ( session.logLevel>=5 ) {
                            log(5, "EVENT,average signal level is " + Integer.toString(newLevel)  + ". auto gain set to: " + Float.toString(gain));
                         }
                     } else { //30-60 sec window
                    	 // When gain is close enough, the window lengthens to 30 s the first time
                    	 // and to 60 s after that.
                    	 if ( gainWindow < 30000 ) {
                    		 gainWindow = 30000;
                    	 } else {
                    		 gainWindow = 60000;
                    	 }
                     }
               }
            }   
            // Scales the caller's buffer in place, clamping to -32767..32766 before the short
            // cast. This frame's level was measured before scaling, so only later processing sees
            // the new samples.
            if ( gain != 1 ) {
               int pos;
               int sample;
               for (i = 0; i < 160; i += 2)
               {
                   pos = i+offset;
                   sample = Math.round(gain*PcmSamples.readSample(frame, pos));
                   if (sample <= -32768)
                   {
                      sample = -32767;
                   }
                   else if (sample >= 32767)
                   {
                      sample = 32766;
                   }
                   PcmSamples.writeSample((short)sample, frame, pos);
               }
            }  
            
            if ( mode == 3 ) { //mode 3 is auto gain only
                return true;
            }
        }
      }
      
      if ( startTime == 0 ) {
          startTime = SystemClock.elapsedRealtime();
      }

      // Within 4 of the threshold, the results below are downgraded to the probable forms, 1 or
      // -1.
      boolean voiceDetected = currentLevel > threshold;

      if (talking == voiceDetected)                       // state not changed
      {
           if ( talking) vadResult=2; else vadResult=-2;
           if ( threshold-currentLevel > -5 && threshold-currentLevel < 5  ) { //close to threshold
               if ( talking ) vadResult=1; else vadResult=-1;
           }
           // transitionCount counts consecutive frames that disagree with the state, so any
           // agreeing frame clears it.
           transitionCount = 0;
           //threshold autoset
               if ( SystemClock.elapsedRealtime()-modeChangeTime > 25000 || SystemClock.elapsedRealtime()-modeChangeTime > 13000 ) {
                   // This runs after more than 13 s with no flip or nudge. The threshold then
                   // moves one step toward the current state: up while below 40000 if voice
                   // persists, down while above 10 if silence persists. The timestamp reset means
                   // another nudge needs a further 13 s.
                   modeChangeTime = SystemClock.elapsedRealtime();

                   if (voiceDetected)                     // too much voice
                   {
                       if (threshold < 40000)
                       {
                           thresholdChanges++;
                           threshold += getStepSize();
                           if ( session.logLevel>5 ) {
                               log(6, "EVENT,Too much talk. increasing treshold to " + Integer.toString(threshold) );
                           }
                       }
                   }
                   else                          // too much silence
                   {
                       if (threshold > 10)
                       {
                           thresholdChanges++;
                           threshold -= getStepSize();
                           if ( session.logLevel>5 ) {
                               log(6, "EVENT,Too much silence. decreasing treshold to " + Integer.toString(threshold) );
                           }
                       }
                   }
               }
      }
      else                                      //state changed
      {
            transitionCount++;

            if (transitionCount < (talking ? minTalkFrames : minSilenceFrames))    // wait more?
            {
                // While waiting to leave talk, the result drops to 1 only after more than 5
                // disagreeing frames.
                if (talking && transitionCount > 5) { //talk
                    vadResult = 1;
                } else if ( !talking ) { // silence
                    vadResult = -1;
                }
            }
            else
            {
                // A flip restarts vadTimer, clears the correction statistics, and counts toward
                // both the lifetime tally and the 30-second tally.
                talking = !talking;
                vadTimer.reset();
                if (talking) vadResult = 2; else vadResult = -2;
                if ( threshold-currentLevel > -5 && threshold-currentLevel < 5  ) {
                    if ( talking ) vadResult=1; else vadResult=-1;
                }
                if ((session.logLevel >= 4 && session.isVerbose()) || session.logLevel>6) {
                    log(4, "EVENT,Silence detection transition to " + (talking ? "Talk" : "Silent") );
                }                
                minLevel= Integer.MAX_VALUE;
                maxSilence = 0;
                signalCount = 0;
                silenceCount = 0;
                modeChangeTime = SystemClock.elapsedRealtime();
                modeChanges++;
                if ( SystemClock.elapsedRealtime()-modeWindowStart > 30000 ) { //30s
                    modeChangeCount = 0;
                    modeWindowStart = SystemClock.elapsedRealtime();
                }               
                modeChangeCount++;                
                // Once more than 34 flips fall in the current 30 s window, each further flip
                // lowers the threshold by one step.
                if ( modeChangeCount > 53 || modeChangeCount > 34 ) { // rolling 30sec window                    
                        thresholdChanges++;                                                
                        threshold -= getStepSize();
                        if ( session.logLevel > 4 ) {
                            log(5, "EVENT,Too much mode change. decreasing treshold to " + Integer.toString(threshold) );
                        }                    
                }
            }
      }

      // Until a level above 1 arrives, threshold stays 0 and each frame ends here with a probable
      // result. The first such level sets threshold to two thirds of it; for example, level 90
      // gives 60.
      if (threshold == 0)
      {
            if (currentLevel > 1) {
                threshold = currentLevel*2/3;
                if ( session.logLevel > 4 ) {
                    log(5, "EVENT,Silence detection threshold initialised to threshold " + Integer.toString(threshold)  );
                }
            }
            if ( talking ) vadResult = 1; else vadResult = -1;
            return talking;
      }
        
      if ( voiceDetected ) {
           if ( currentLevel < minLevel ) minLevel = currentLevel;
           signalCount++;
      } else {
          if ( currentLevel > maxSilence ) maxSilence = currentLevel;
          silenceCount++;    
      }

      int countLimit;

      // With baseFrames 80, the correction window is 26 frames in the first 5 s, then 40 up to 10
      // s, 80 up to 35 s and 160 up to 100 s. Leaving any tier's limits on flips or changes drops
      // to the next tier, and past the outer limits it is 240.
      if ( modeChanges<=12 && thresholdChanges<=1500 && SystemClock.elapsedRealtime()-startTime <= 100000 ) { //optimise for initial behaviour
          if ( modeChanges<1 && thresholdChanges<20 && SystemClock.elapsedRealtime()-startTime < 5000 ) {
              countLimit = baseFrames/3;
          }
          else if ( modeChanges<2 && thresholdChanges<40 && SystemClock.elapsedRealtime()-startTime < 10000 ) {
              countLimit = baseFrames/2;
          }
          else if ( modeChanges<6 && thresholdChanges<500 && SystemClock.elapsedRealtime()-startTime < 35000 ) {
              countLimit = baseFrames;
          }
          else {
              countLimit = baseFrames*2;
          }
      }
      else {
         countLimit = baseFrames*3;
      }

      if ( signalCount+silenceCount > countLimit )   // correct the threshold if too many loops
      {
          // When voice filled the window, the threshold rises part of the way toward the quietest
          // voice level, from half early on down to a sixth later. For example, minLevel 100 and
          // threshold 40 early give a delta of 30.
          if ( signalCount >= countLimit ) {
              int delta;
              if ( modeChanges<2 && thresholdChanges<200 && SystemClock.elapsedRealtime()-startTime < 10000 ) { //optimise for initial behaviour
                  delta = (minLevel-threshold)/2;
              }
              else if ( modeChanges<4 && thresholdChanges<500 && SystemClock.elapsedRealtime()-startTime < 20000 ) { //optimise for initial behaviour
                  delta = (minLevel-threshold)/3;
              }
              else if ( modeChanges<8 && thresholdChanges<1000 && SystemClock.elapsedRealtime()-startTime < 40000 ) {
                  delta = (minLevel-threshold)/4;
              }
              else if ( modeChanges<18 && thresholdChanges<2000 && SystemClock.elapsedRealtime()-startTime < 60000 ) {
                  delta = (minLevel-threshold)/5;
              }                          
              else {
                  delta = (minLevel-threshold)/6;
              } 
              if ( delta != 0 ) {
                    thresholdChanges++;
                    threshold += delta;  //silence detect threshold increment
                    if ( session.logLevel > 6 ) {
                        log(6, "EVENT,Silence detection threshold increased to " + Integer.toString(threshold) + " (min: " + Integer.toString(minLevel) + ", delta: " + Integer.toString(delta) + ", changes: " + Integer.toString(modeChanges) + ")" );
                    }
              }
          } else if ( silenceCount >= baseFrames ) {
              // When at least baseFrames frames were silent, the threshold moves to midway between
              // itself and the loudest silence, plus 1. For example, maxSilence 20 and threshold
              // 60 give 41.
              int newThreshold = (maxSilence+threshold)/2+1;
              if ( threshold != newThreshold ) {
                  thresholdChanges++;
                  if ( session.logLevel > 6 ) {
                      log(6,"EVENT,Silence detection threshold decreased to " + Integer.toString(newThreshold) + " from " + Integer.toString(threshold) + " with sm " + Integer.toString(maxSilence) );               
                  }
                  threshold = newThreshold;
              }
          }
          else if ( signalCount > silenceCount ) {
              thresholdChanges++;
              threshold += getStepSize();
              if ( session.logLevel > 5 ) {
                  log(6,"EVENT,Silence detection threshold incremented to " + Integer.toString(threshold) + " with " + Integer.toString(getStepSize()) + " signal= " + Integer.toString(signalCount) + " " + Integer.toString(maxSilence) + " silence= " + Integer.toString(silenceCount)+ " " + Integer.toString(minLevel) );               
              }
          }
          // Statistics restart after every correction pass, whether or not the threshold changed.
          minLevel = Integer.MAX_VALUE;
          maxSilence = 0;
          signalCount= 0;
          silenceCount = 0;
      }
      
      if ( lastResult != vadResult ) {
          lastResult = vadResult;
          if ( session.logLevel>5 ) {
              log(6, "EVENT,vad status " + Integer.toString(vadResult) );
          }
      }

      return talking;
    }

    ///returns true if the buffer contains talk
    public boolean processBuffer( byte[] dataBuffer, int sz)
    {
      // An empty buffer reports silence, while a disabled mode reports talk unanalysed. The
      // arrival time is recorded before the length check, so even a malformed buffer keeps the
      // staleness check from firing.
      if ( sz<1 ) return false; //no packet         
      
      if ( mode <=0 ) return true; //disabled from config
      
      lastPacketTime = SystemClock.elapsedRealtime();
      
      if ( sz == 160 ) return processFrame(dataBuffer, 0 );
      
      if ( sz == 160*2 ) {
          processFrame(dataBuffer, 0 );
          return processFrame(dataBuffer, 160 );
      }
      
      // Each 160-byte frame is processed in order and the last frame's decision is returned; for
      // example, 480 bytes give frames at offsets 0, 160 and 320.
      if ( sz%160==0 ) {
         boolean talking=false;
         for( int p=0; p<sz ; ) {
            talking = processFrame( dataBuffer, p );           
            p=p+160;
         }
         return talking;
      }
      
      // buffer length is not a multiple of the frame size
      if ( ++invalidFrames == 1 ) {
             // Logged only when invalidFrames goes from 0 to 1, so a run of bad buffers is logged
             // once.
             if ( session.logLevel>5 ) {
                  log(6, "WARNING,buffer length is unusable " + Integer.toString(sz) );
             }
      }
  
      // Malformed buffers are not analysed. They keep talk if already talking, or force talk once
      // the timer has expired and restart it. The raised invalidFrames also makes later frames
      // skip detection until usable frames lower it.
      if ( invalidLengthTimer==null ) invalidLengthTimer = new VadTimer(session, 10, "VADinvalidlength" );
      if ( talking || invalidLengthTimer.isExpired() ) {
          if ( !talking ) {
               invalidLengthTimer.reset(); //continue / reset again
          }         
          vadResult = 1;
          talking = true;
      }
      return talking;
    }
        
    public void log(int logLevel, String text) {
        // A null session drops the message. The text gets the tag, state, spelled-out vadResult,
        // level, threshold and maxSilence-minLevel range; minLevel shows 2147483647 right after a
        // reset.
        if ( session != null && ( logLevel<=1 || logLevel<=session.logLevel ) ) {
            text = text + " [vad " + tag + " is in " + (talking ? "TALKING":"SILENT") + " (";
            if ( vadResult==-2 ) {
                text = text + "Silence";
            } else if ( vadResult==-1 ) {
                text = text + "Unknown, probably silence";
            } else if ( vadResult==1 ) {
                text = text + "Unknown, probably talk";
            } else if ( vadResult==2 ) {
                text = text + "Talk";
            } else {
                text = text + "Unknown";
            }
            text = text + ") current level: " + Integer.toString(currentLevel);
            text = text + ", treshold: " + Integer.toString(threshold);
            text = text + " minmax: " + Integer.toString(maxSilence);
            text = text + "-" + Integer.toString(minLevel) + "]";
            session.logEvent(logLevel, text, false);
        }
    }
  
  /**
   * processFrame uses session on every analysed frame, so it must not be null. Timers, frame
   * counts and startTime are set later, on first use.
   */
  public VadDetector(boolean outbound, ApiServer session, int mode, String tag)
  {
      this.outbound = outbound;
      this.session = session;
      this.tag = tag;
      this.mode = mode;
  }

}
