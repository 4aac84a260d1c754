package io.papermc.paper.event.player; public class AsyncChatEvent {}
