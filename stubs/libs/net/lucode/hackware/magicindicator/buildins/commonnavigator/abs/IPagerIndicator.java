// Replacement for the MagicIndicator library (net.lucode.hackware.magicindicator), which no
// registry serves here: a mark drawn over the titles (a view), told of the pager's page changes.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerIndicator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
