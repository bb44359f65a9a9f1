/*
 * Holds server tasks until the server tick count reaches each task's tick number. They then run at
 * the end of that tick. The pending list is a plain ArrayList, so tell and the tick handler must
 * run on the server thread.
 */
package com.example.generichenshin.service;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.TickTask;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 真正按 tick 号延迟的服务端任务：MinecraftServer.tell(TickTask) 不等 tick 号，当前 tick 之后就运行。
 * 这里在服务端 tick 数到达任务的 tick 号时于该 tick 末尾运行。仅限服务端线程。
 */
@EventBusSubscriber(modid = "generic_henshin")
public final class TickTasks {
    private static final List<TickTask> PENDING = new ArrayList<>();

    private TickTasks() {}

    public static void tell(TickTask task) {
        PENDING.add(task);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        int now = event.getServer().getTickCount();
        List<TickTask> due = new ArrayList<>();
        // Due tasks are collected first and run afterwards. A task that calls tell while running
        // only adds to PENDING and does not disturb an iteration in progress. Such a task runs on
        // a later tick, even if its tick number has already passed.
        PENDING.removeIf(t -> t.getTick() <= now && due.add(t));
        due.forEach(TickTask::run);
    }
}
