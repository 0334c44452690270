/*
 * The graph model that NavigatorFrames parses from the controller's answers: the catalog of groups
 * and channels, and a graph's detail with its time window, templates and series of points.
 */
package com.brireto.heatpumpservicetool.protocol

class GraphCatalog(val groups: List<GraphGroup>)

class GraphGroup(val name: String, val channels: List<GraphChannel>)

class GraphChannel(
    val id: Int,
    val name: String,
    val originalName: String,
    val shortcut: String,
    val type: String,
    val typeId: Int,
    val diagramVisible: Boolean,
)

class GraphDetail(
    val name: String,
    val navigation: GraphWindow?,
    val graphs: List<GraphTemplate>,
    val channels: List<GraphSeries>,
)

class GraphWindow(val from: Long, val step: Long, val to: Long)

class GraphTemplate(val id: Int, val name: String, val userLevel: Int)

class GraphSeries(val id: Int, val originalName: String, val info: GraphChannel?, val points: List<GraphPoint>)

class GraphPoint(val timeSecs: Long, val value: Double)
