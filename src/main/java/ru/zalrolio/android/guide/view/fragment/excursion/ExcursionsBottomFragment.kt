/*
 * Shows the excursion list in a bottom panel and hands a tapped excursion to the parent
 * ScenesFragment. setData posts its work to the handler, keeps its own copy of the list and saves
 * it in the arguments. It then either creates the AllExcursionsAdapter or refills the existing
 * one. onViewCreated feeds the saved list back through setData, so the list survives the view
 * being recreated, and onResume asks the adapter to refresh favourite and seen marks.
 */
package ru.zalrolio.android.guide.view.fragment.excursion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.LinkedList
import ru.zalrolio.android.guide.R
import ru.zalrolio.android.guide.view.fragment.BaseFragment
import ru.zalrolio.android.guide.view.fragment.ScenesFragment
import ru.zalrolio.android.guide.view.utils.ItemClickSupport
import ru.zalrolio.android.network.data.excursion.Excursion

class ExcursionsBottomFragment : BaseFragment() {

  private val excursions: LinkedList<Excursion> = LinkedList()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.excursions_bottom_panel_excursions, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Tablets get a two-column grid; other devices get a vertical list.
    if (resources.getBoolean(R.bool.is_tablet)) {
      view.findViewById<RecyclerView>(R.id.all_excursions_recycler_view).layoutManager = GridLayoutManager(context, 2)
    } else {
      view.findViewById<RecyclerView>(R.id.all_excursions_recycler_view).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    val rv = view.findViewById<RecyclerView>(R.id.all_excursions_recycler_view)
    ItemClickSupport(rv).setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
      override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {
        // Taps made before an adapter is set are ignored. The excursion is looked up by position
        // in the adapter's own data.
        val adapter = recyclerView.adapter as AllExcursionsAdapter?
        adapter?.data?.get(position)?.let {
          (parentFragment as ScenesFragment?)?.onExcursion(it)
        }
      }
    })

    val args = this.arguments
    if (args != null && args.containsKey(ALL_EXCURSIONS_KEY)) {
      setData(args.getSerializable(ALL_EXCURSIONS_KEY) as List<Excursion>?)
    }
  }

  override fun onResume() {
    super.onResume()

    // Posted to the handler, so the refresh runs after work already queued there; with no handler
    // nothing is refreshed.
    handler?.post {
      val adapter = view?.findViewById<RecyclerView>(R.id.all_excursions_recycler_view)?.adapter as AllExcursionsAdapter?
      adapter?.reloadFavoritesAndSeen()
    }
  }

  fun setData(newExcursions: List<Excursion>?) {
    handler?.post {
      // Once the state is saved, the arguments and views stay as they are, so a list arriving then
      // is dropped.
      if (isStateSaved) {
        return@post
      }

      // Copied, so later changes to newExcursions don't reach the adapter. The copy is taken
      // before clearing, as newExcursions may be this list itself, restored from arguments.
      val copy = newExcursions?.toList()
      excursions.clear()
      if (copy != null) {
        excursions.addAll(copy)
      }

      // сохраняем текущие экскурсии
      arguments?.putSerializable(ALL_EXCURSIONS_KEY, excursions)

      val rootView = view
      val rv = rootView?.findViewById<RecyclerView>(R.id.all_excursions_recycler_view)
      val adapter = rv?.adapter
      // The first call creates the adapter, which copies the list into its own data. Later calls
      // refill that adapter instead of replacing it.
      if (adapter == null) {
        val newAdapter = AllExcursionsAdapter(excursions)
        rv?.adapter = newAdapter
      } else {
        (adapter as AllExcursionsAdapter).setExcursions(excursions)
      }
    }
  }

  companion object {

    private const val ALL_EXCURSIONS_KEY = "ALL_EXCURSIONS_KEY"
  }
}
