/*
 * Runs a preroll ad plan: a FIFO queue of slots, each holding a queue of fallback options built
 * from AdOption. runNextPreroll looks at the head option of the head slot and dispatches it to the
 * Delegate by integration, without removing anything. onPrerollCompleted drops the whole head
 * slot. onPrerollFailed drops only the failed option, so the next run tries that slot's next
 * fallback, and it drops the slot once it is empty. setDelegate must be called before
 * runNextPreroll, or nothing runs. Saved state keeps the ids of every remaining option, so a newly
 * built director can trim its fresh plan back to the same progress.
 */
package com.elbenia.neo.android.video;

import android.os.Bundle;
import android.util.Log;

import com.elbenia.neo.android.widget.VideoPlayer;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AdVideoDirector
{
   private static final String SAVED_REMAINING_IDS = "saved_remaining_ids";
   
   private static final String TAG = AdVideoDirector.class.getCanonicalName();
   
   /**
    * The head slot is the one currently being played.
    */
   private Queue<AdSlot> prerolls;
   private Delegate delegate;
   
   public AdVideoDirector(VideoPlayer player, AdOption.PrerollSettings prerollSettings)
   {
      // LinkedList gives FIFO order: slots run in the order the plan lists them.
      prerolls = new LinkedList<AdSlot>();
      
      for(List<AdOption> slotOptions : AdOption.getPrerolls(prerollSettings))
      {
         AdSlot slot = new AdSlot(slotOptions);
         prerolls.add(slot);
      }
   }
   
   public void onRestoreInstanceState(Bundle savedInstanceState)
   {
      if (savedInstanceState != null)
      {
         // These are the ids written by onSaveInstanceState. Options whose id is not among them
         // are dropped from every slot, and a slot left with no options is dropped too.
         Collection<String> remainingIds = (Collection<String>) savedInstanceState.getSerializable(SAVED_REMAINING_IDS);
         
         // Collects the matching instances from this director's own slots rather than building new
         // ones. The ids are matched here first because equal ids alone would not make the options
         // equal: the VAST URLs carry timestamps.
         Collection<AdOption> optionsToRetain = getPrerollOptionsById(remainingIds);
         
         for(Iterator<AdSlot> slots = prerolls.iterator(); slots.hasNext();)
         {
            AdSlot slot = slots.next();
            slot.retainAll(optionsToRetain);
            if(slot.isEmpty())
            {
               slots.remove();
            }
         }
      }
   }
   
   public void onSaveInstanceState(Bundle outState)
   {
      // A HashSet removes duplicate ids. In the plans shown, each id is unique across slots
      // anyway.
      Collection<String> ids = new HashSet<String>();
      
      for(AdSlot slot : prerolls)
      {
         for (AdOption option : slot)
         {
            ids.add(option.getId());
         }
      }
      
      // HashSet implements Serializable, so the cast succeeds and the set can go into the Bundle.
      outState.putSerializable(SAVED_REMAINING_IDS, (Serializable) ids);
   }
   
   public void onPrerollCompleted()
   {
      // Removes the head slot together with any fallbacks it still holds, so the next run moves to
      // the following slot.
      prerolls.remove();
   }
   
   public void onPrerollFailed()
   {
      AdSlot slot = prerolls.peek();
      
      // Drops the failed head option. For example, the default first slot goes from [YUME, VAST,
      // ADMOB] to [VAST, ADMOB]. After three failures it is empty and is removed below.
      slot.remove();
      
      if(slot.isEmpty())
      {
         prerolls.remove();
      }
   }
   
   /**
    * Set the Delegate to run the video ads
    * @param delegate
    */
   public void setDelegate(Delegate delegate)
   {
      this.delegate = delegate;
   }
   
   private Collection<AdOption> getPrerollOptionsById(Collection<String> remainingIds)
   {
      final Collection<AdOption> optionsToRetain = new HashSet<AdOption>();
      
      for(AdSlot slot : prerolls)
      {
         for(AdOption option : slot)
         {
            if(remainingIds.contains(option.getId()))
            {
               optionsToRetain.add(option);
            }
         }
      }
      
      return optionsToRetain;
   }
   
   public void runNextPreroll()
   {
      if (delegate == null)
      {
         Log.e(TAG, "Cannot run ads; delegate unset");
         return;
      }
      
      // peek leaves the slot in place, so calling this twice without a completion or failure
      // callback runs the same option again.
      final AdSlot slot = prerolls.peek();
      
      // Are we out of ad slots?
      if(slot == null)
      {
         Log.i(TAG, "No more ad slots or slot list was empty");
      }
      else
      {
         // We have an ad slot, execute its first option
         final AdOption option = slot.peek();
      
         if(option == null)
         {
            Log.i(TAG, "No more ad options or option list was empty");
         }
         else
         {
            switch(option.getIntegration())
            {
            
               case YUME:
               {
                  delegate.runYumeAd();
                  break;
               }
               case ADMOB:
               {
                  delegate.runAdmobAd();
                  break;
               }
               case VAST:
               {
                  delegate.runVastAd(option.getVastUrl());
                  break;
               }
               default:
               if(option.getIntegration() != null)
               {
                  Log.v(TAG, "Unsupported integration: " + option.getIntegration().name());
               }
               else
               {
                  Log.e(TAG, "No integration specified");
               }
            }
         }
      }
   }
   
   public static interface Delegate
   {
      void runYumeAd();
      void runAdmobAd();
      void runVastAd(String vastUrl);
   }
   
   private static class AdSlot implements Iterable<AdOption>
   {
      private Queue<AdOption> options;
      
      public AdSlot(Collection<AdOption> c)
      {
         // Copies the options into a mutable queue, because the lists from AdOption are
         // unmodifiable and retainAll and remove change this one.
         options = new LinkedList<AdOption>(c);
      }

      @Override
      public Iterator<AdOption> iterator()
      {
         return options.iterator();
      }
      
      /**
       * Keep only the options contained in the given collection
       * @param c
       * @return true if the options changed
       */
      public boolean retainAll(Collection<AdOption> c)
      {
         return options.retainAll(c);
      }
      
      public boolean isEmpty()
      {
         return options.isEmpty();
      }
      
      public AdOption peek()
      {
         return options.peek();
      }
      
      public AdOption remove()
      {
         return options.remove();
      }
   }
}
