/*
 * Backs list screens built on a RecyclerView in the shared layout, shown either as a vertical list
 * or as a two-column grid. onViewCreated finds the view, restores any layout type saved under the
 * "layoutManager" key, and applies it through setLayoutType, which swaps the manager and scrolls
 * back to the first fully visible item. Subclasses set reverseLayout and stackFromEnd before the
 * view is created to change the list mode, and pass in their adapter through setRecyclerAdapter
 * once the view exists. onSaveInstanceState writes the current type so recreation keeps it.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.ralteto.schoolinkdev.R;

public abstract class BaseRecyclerViewFragment extends BaseImagePickerFragment {
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter adapter;
    protected LayoutManagerType layoutManagerType;
    protected LinearLayoutManager layoutManager;

    /**
     * Read only when setLayoutType builds a linear layout; the grid ignores both flags.
     */
    protected boolean reverseLayout = false;
    protected boolean stackFromEnd = false;

    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // LinearLayoutManager is used here, this will layout the elements in a similar fashion
        // to the way ListView would layout elements. The RecyclerView.LayoutManager defines how
        // elements are laid out.
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        // A restored bundle overrides the linear default with the type written by
        // onSaveInstanceState.
        if (bundle != null) {
            // Restore saved layout manager type.
            layoutManagerType = (LayoutManagerType) bundle
                    .getSerializable("layoutManager");
        }
        setLayoutType(layoutManagerType);
    }

    /**
     * Needs onViewCreated to have run first, since that is where recyclerView is assigned.
     */
    public void setRecyclerAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        this.recyclerView.setAdapter(this.adapter);
    }

    public void setLayoutType(LayoutManagerType layoutType) {
        // Stays zero when no manager is attached yet, as on first setup.
        int scrollPosition = 0;

        if (recyclerView.getLayoutManager() != null) {
            // The cast holds for both types because GridLayoutManager extends LinearLayoutManager;
            // the position read here is restored after the swap, e.g. item 7 stays in view when
            // switching to the grid.
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        switch (layoutType) {
            case GRID_LAYOUT_MANAGER:
                // Two columns in grid mode.
                layoutManager = new GridLayoutManager(getActivity(), 2);
                layoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setReverseLayout(this.reverseLayout);
                layoutManager.setStackFromEnd(this.stackFromEnd);
                layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setReverseLayout(this.reverseLayout);
                layoutManager.setStackFromEnd(this.stackFromEnd);
                layoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved so onViewCreated can bring back the same layout type after the fragment is
        // recreated.
        savedInstanceState.putSerializable("layoutManager", layoutManagerType);
        super.onSaveInstanceState(savedInstanceState);
    }
}
