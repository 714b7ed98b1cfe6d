/*
 * Maps each collage template, one per orientation and per photo count from 2 to 5, to the layout
 * resource it inflates.
 */
package com.dalsarel.triptraka.collage

import com.dalsarel.triptraka.R

enum class TemplateType(val res:Int) {
    PORT_2_1(R.layout.template_port_collage2_1),
    PORT_3_1(R.layout.template_port_collage3_1),
    PORT_4_1(R.layout.template_port_collage4_1),
    PORT_5_1(R.layout.template_port_collage5_1),

    LAND_2_1(R.layout.template_land_collage2_1),
    LAND_3_1(R.layout.template_land_collage3_1),
    LAND_4_1(R.layout.template_land_collage4_1),
    LAND_5_1(R.layout.template_land_collage5_1);


}
